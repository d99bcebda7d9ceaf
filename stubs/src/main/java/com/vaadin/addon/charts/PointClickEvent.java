// Stand-in for Vaadin Charts for Vaadin 8 (not served by any registry): a renderer, so this only
// keeps what the code sets so it can be read back and draws nothing.
package com.vaadin.addon.charts;

import com.vaadin.addon.charts.model.Series;
import com.vaadin.ui.Component;

/** A click on one point of a series, with the point's x value and the page position. */
public class PointClickEvent extends Component.Event {

    private final Series series;
    private final int pointIndex;
    private final double x;
    private final int absoluteX;
    private final int absoluteY;

    public PointClickEvent(Chart source, Series series, int pointIndex, double x, int absoluteX, int absoluteY) {
        super(source);
        this.series = series;
        this.pointIndex = pointIndex;
        this.x = x;
        this.absoluteX = absoluteX;
        this.absoluteY = absoluteY;
    }

    public Series getSeries() {
        return series;
    }

    public int getPointIndex() {
        return pointIndex;
    }

    public double getX() {
        return x;
    }

    public int getAbsoluteX() {
        return absoluteX;
    }

    public int getAbsoluteY() {
        return absoluteY;
    }
}
