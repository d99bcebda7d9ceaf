// Stand-in for Vaadin Charts for Vaadin 8 (not served by any registry): a renderer, so this only
// keeps what the code sets so it can be read back and draws nothing.
package com.vaadin.addon.charts.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Everything a chart shows: model, title, legend, tooltip, axes, plot options and series. */
public class Configuration implements Serializable {

    private ChartModel chart = new ChartModel();
    private Title title = new Title("");
    private Credits credits = new Credits();
    private Legend legend = new Legend();
    private Tooltip tooltip = new Tooltip();
    private List<Series> series = new ArrayList<>();
    private List<AbstractPlotOptions> plotOptions = new ArrayList<>();
    private List<XAxis> xAxes = new ArrayList<>();
    private List<YAxis> yAxes = new ArrayList<>();

    public ChartModel getChart() {
        return chart;
    }

    public void setChart(ChartModel chart) {
        this.chart = chart;
    }

    public Title getTitle() {
        return title;
    }

    public void setTitle(String text) {
        title = new Title(text);
    }

    public Credits getCredits() {
        return credits;
    }

    public Legend getLegend() {
        return legend;
    }

    public Tooltip getTooltip() {
        return tooltip;
    }

    public void setTooltip(Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    public List<Series> getSeries() {
        return series;
    }

    public void setSeries(Series... series) {
        setSeries(Arrays.asList(series));
    }

    public void setSeries(List<Series> series) {
        this.series = new ArrayList<>(series);
    }

    public void addSeries(Series series) {
        this.series.add(series);
    }

    public List<AbstractPlotOptions> getPlotOptions() {
        return plotOptions;
    }

    public void setPlotOptions(AbstractPlotOptions... plotOptions) {
        this.plotOptions = new ArrayList<>(Arrays.asList(plotOptions));
    }

    /** The first x axis, added when there is none yet. */
    public XAxis getxAxis() {
        if (xAxes.isEmpty()) {
            xAxes.add(new XAxis());
        }
        return xAxes.get(0);
    }

    public List<XAxis> getxAxes() {
        return xAxes;
    }

    public void addxAxis(XAxis axis) {
        xAxes.add(axis);
    }

    public void removexAxes() {
        xAxes.clear();
    }

    /** The first y axis, added when there is none yet. */
    public YAxis getyAxis() {
        if (yAxes.isEmpty()) {
            yAxes.add(new YAxis());
        }
        return yAxes.get(0);
    }

    public List<YAxis> getyAxes() {
        return yAxes;
    }

    public void addyAxis(YAxis axis) {
        yAxes.add(axis);
    }
}
