// Stand-in for Vaadin Charts for Vaadin 8 (not served by any registry): a renderer, so this only
// keeps what the code sets so it can be read back and draws nothing.
package com.vaadin.addon.charts.model.style;

import java.io.Serializable;

public class LegendStyle implements Serializable {

    private Color backgroundColor;
    private final Style itemStyle = new Style();
    private final Style itemHoverStyle = new Style();

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public Style getItemStyle() {
        return itemStyle;
    }

    public Style getItemHoverStyle() {
        return itemHoverStyle;
    }
}
