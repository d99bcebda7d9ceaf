// Stand-in for Vaadin Charts for Vaadin 8 (not served by any registry): a renderer, so this only
// keeps what the code sets so it can be read back and draws nothing.
package com.vaadin.addon.charts.model;

import com.vaadin.addon.charts.model.style.Color;

import java.io.Serializable;

public class DataSeriesItem implements Serializable {

    private String name;
    private Number x;
    private Number y;
    private Color color;
    private Marker marker;

    public DataSeriesItem() {
    }

    public DataSeriesItem(String name, Number y, Color color) {
        this.name = name;
        this.y = y;
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public Number getX() {
        return x;
    }

    public void setX(Number x) {
        this.x = x;
    }

    public Number getY() {
        return y;
    }

    public void setY(Number y) {
        this.y = y;
    }

    public Color getColor() {
        return color;
    }

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }
}
