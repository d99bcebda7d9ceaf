// Stand-in for Vaadin Charts for Vaadin 8 (not served by any registry): a renderer, so this only
// keeps what the code sets so it can be read back and draws nothing.
package com.vaadin.addon.charts.model;

import java.io.Serializable;

/** A named series of values, drawn with its plot options against one y axis (by index). */
public abstract class Series implements Serializable {

    private String name;
    private String id;
    private AbstractPlotOptions plotOptions;
    private Number yAxis;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public AbstractPlotOptions getPlotOptions() {
        return plotOptions;
    }

    public void setPlotOptions(AbstractPlotOptions plotOptions) {
        this.plotOptions = plotOptions;
    }

    public Number getyAxis() {
        return yAxis;
    }

    public void setyAxis(Number yAxis) {
        this.yAxis = yAxis;
    }
}
