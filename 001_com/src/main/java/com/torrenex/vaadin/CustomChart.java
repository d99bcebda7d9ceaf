package com.torrenex.vaadin;

import com.vaadin.addon.charts.Chart;
import com.vaadin.addon.charts.ChartClickEvent;
import com.vaadin.addon.charts.ChartClickListener;
import com.vaadin.addon.charts.LegendItemClickListener;
import com.vaadin.addon.charts.PointClickListener;
import com.vaadin.addon.charts.model.AbstractPlotOptions;
import com.vaadin.addon.charts.model.ChartType;
import com.vaadin.addon.charts.model.DataSeriesItem;
import com.vaadin.addon.charts.model.PlotBand;
import com.vaadin.shared.Registration;

import java.io.Serializable;
import java.util.Date;
import java.util.TimeZone;

/**
 * The application's chart. The chart draws times as UTC, so times go to it shifted by the server's
 * time zone offset (a point at 10:00 server time is drawn at 10:00) and come back with the shift
 * undone. Subclasses can react to the chart's time navigation through the hooks.
 */
public class CustomChart extends Chart {

    private Date lastContextClickDate;
    private boolean backwardEnabled = true;
    private boolean forwardEnabled = true;

    public CustomChart() {
    }

    public CustomChart(ChartType type) {
        super(type);
    }

    public Registration addSerializablePointClickListener(PointClickListener listener) {
        return addPointClickListener(listener);
    }

    public Registration addSerializableChartClickListener(SerializableChartClickListener listener) {
        return addChartClickListener(listener);
    }

    public Registration addSerializableLegendItemClickListener(LegendItemClickListener listener) {
        return addLegendItemClickListener(listener);
    }

    /**
     * Asks the chart in the browser for the x axis value at {@code relativeX} pixels; the answer
     * comes to {@link #translatedValue(double)} and {@link #getLastContextClickDate()}. The Charts
     * stand-in draws nothing in the browser, so it does not answer.
     */
    public void translateXToValue(int relativeX) {
    }

    /** The server time of the last translated x value, or null if there is none. */
    public Date getLastContextClickDate() {
        return lastContextClickDate;
    }

    /** The chart's answer to {@link #translateXToValue(int)}. */
    protected void valueTranslated(double value) {
        lastContextClickDate = getClientToServerDate((long) value);
        translatedValue(value);
    }

    /** The user double-clicked the chart. */
    protected void doubleClicked(ChartClickEvent event) {
    }

    /** Whether the chart offers the previous time range. */
    public void setBackwardEnabled(boolean enabled) {
        backwardEnabled = enabled;
    }

    /** Whether the chart offers the next time range. */
    public void setForwardEnabled(boolean enabled) {
        forwardEnabled = enabled;
    }

    /** The user asked for the previous time range; with ctrl for a larger step. */
    public void backwardButtonPressed(boolean ctrl) {
    }

    /** The user asked for the next time range; with ctrl for a larger step. */
    public void forwardButtonPressed(boolean ctrl) {
    }

    /** The x axis value (chart time) under the pointer. */
    public void translatedValue(double value) {
    }

    public static long serverToClientTime(long time) {
        return time + TimeZone.getDefault().getOffset(time);
    }

    public static long clientToServerTime(long time) {
        TimeZone zone = TimeZone.getDefault();
        return time - zone.getOffset(time - zone.getOffset(time));
    }

    public static Date getClientToServerDate(long time) {
        return new Date(clientToServerTime(time));
    }

    public static DataSeriesItem createDataSeriesItem(long x, Number y) {
        DataSeriesItem item = new DataSeriesItem();
        item.setX(serverToClientTime(x));
        item.setY(y);
        return item;
    }

    public static DataSeriesItem createDataSeriesItem(Date x, Number y) {
        return createDataSeriesItem(x.getTime(), y);
    }

    public static void setFrom(PlotBand band, long time) {
        band.setFrom(serverToClientTime(time));
    }

    public static void setFrom(PlotBand band, Date time) {
        setFrom(band, time.getTime());
    }

    public static void setTo(PlotBand band, long time) {
        band.setTo(serverToClientTime(time));
    }

    public static void setTo(PlotBand band, Date time) {
        setTo(band, time.getTime());
    }

    public static void setPointStart(AbstractPlotOptions options, long time) {
        options.setPointStart(serverToClientTime(time));
    }

    public interface SerializableChartClickListener extends ChartClickListener, Serializable {
    }
}
