// Stand-in for Vaadin Charts for Vaadin 8 (not served by any registry): a renderer, so this only
// keeps what the code sets so it can be read back and draws nothing.
package com.vaadin.addon.charts.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** An axis; dates are kept as milliseconds. */
public abstract class Axis implements Serializable {

    private AxisType type;
    private AxisTitle title;
    private Labels labels = new Labels();
    private Number min;
    private Number max;
    private Number minRange;
    private Number tickInterval;
    private Number tickPixelInterval;
    private Number minPadding;
    private Number maxPadding;
    private Boolean endOnTick;
    private Boolean showFirstLabel;
    private Boolean showLastLabel;
    private Boolean opposite;
    private List<PlotBand> plotBands = new ArrayList<>();

    public AxisType getType() {
        return type;
    }

    public void setType(AxisType type) {
        this.type = type;
    }

    public AxisTitle getTitle() {
        return title;
    }

    public void setTitle(AxisTitle title) {
        this.title = title;
    }

    public void setTitle(String title) {
        this.title = new AxisTitle(title);
    }

    public Labels getLabels() {
        return labels;
    }

    public void setLabels(Labels labels) {
        this.labels = labels;
    }

    public Number getMin() {
        return min;
    }

    public void setMin(Number min) {
        this.min = min;
    }

    public void setMin(Date min) {
        this.min = min.getTime();
    }

    public Number getMax() {
        return max;
    }

    public void setMax(Number max) {
        this.max = max;
    }

    public void setMax(Date max) {
        this.max = max.getTime();
    }

    /** Without a client to animate to them, the new extremes simply replace min and max. */
    public void setExtremes(Number min, Number max, boolean redraw, boolean animate) {
        this.min = min;
        this.max = max;
    }

    public Number getMinRange() {
        return minRange;
    }

    public void setMinRange(Number minRange) {
        this.minRange = minRange;
    }

    public Number getTickInterval() {
        return tickInterval;
    }

    public void setTickInterval(Number tickInterval) {
        this.tickInterval = tickInterval;
    }

    public Number getTickPixelInterval() {
        return tickPixelInterval;
    }

    public void setTickPixelInterval(Number tickPixelInterval) {
        this.tickPixelInterval = tickPixelInterval;
    }

    public Number getMinPadding() {
        return minPadding;
    }

    public void setMinPadding(Number minPadding) {
        this.minPadding = minPadding;
    }

    public Number getMaxPadding() {
        return maxPadding;
    }

    public void setMaxPadding(Number maxPadding) {
        this.maxPadding = maxPadding;
    }

    public Boolean getEndOnTick() {
        return endOnTick;
    }

    public void setEndOnTick(Boolean endOnTick) {
        this.endOnTick = endOnTick;
    }

    public Boolean getShowFirstLabel() {
        return showFirstLabel;
    }

    public void setShowFirstLabel(Boolean showFirstLabel) {
        this.showFirstLabel = showFirstLabel;
    }

    public Boolean getShowLastLabel() {
        return showLastLabel;
    }

    public void setShowLastLabel(Boolean showLastLabel) {
        this.showLastLabel = showLastLabel;
    }

    public Boolean getOpposite() {
        return opposite;
    }

    public void setOpposite(Boolean opposite) {
        this.opposite = opposite;
    }

    public PlotBand[] getPlotBands() {
        return plotBands.toArray(new PlotBand[0]);
    }

    public void setPlotBands(PlotBand... plotBands) {
        this.plotBands = new ArrayList<>(Arrays.asList(plotBands));
    }

    public void addPlotBand(PlotBand plotBand) {
        plotBands.add(plotBand);
    }
}
