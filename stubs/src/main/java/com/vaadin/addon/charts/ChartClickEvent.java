// Stand-in for Vaadin Charts for Vaadin 8 (not served by any registry): a renderer, so this only
// keeps what the code sets so it can be read back and draws nothing.
package com.vaadin.addon.charts;

import com.vaadin.ui.Component;

/** A click on the chart's plot area, at a value of the x axis. */
public class ChartClickEvent extends Component.Event {

    private final double xAxisValue;

    public ChartClickEvent(Chart source, double xAxisValue) {
        super(source);
        this.xAxisValue = xAxisValue;
    }

    public double getxAxisValue() {
        return xAxisValue;
    }
}
