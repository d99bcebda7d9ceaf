// Stand-in for Vaadin Charts for Vaadin 8 (not served by any registry): a renderer, so this only
// keeps what the code sets so it can be read back and draws nothing.
package com.vaadin.addon.charts.model.style;

import java.io.Serializable;

/** Background color and text style of the chart area as a whole. */
public class ChartStyle implements Serializable {

    private Color backgroundColor;
    private final Style style = new Style();

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public Style getStyle() {
        return style;
    }
}
