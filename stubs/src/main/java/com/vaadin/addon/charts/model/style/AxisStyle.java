// Stand-in for Vaadin Charts for Vaadin 8 (not served by any registry): a renderer, so this only
// keeps what the code sets so it can be read back and draws nothing.
package com.vaadin.addon.charts.model.style;

import java.io.Serializable;

public class AxisStyle implements Serializable {

    private Number gridLineWidth;
    private Color gridLineColor;
    private Color alternateGridColor;
    private final Style labels = new Style();
    private final Style title = new Style();
    private final Style subtitle = new Style();

    public Number getGridLineWidth() {
        return gridLineWidth;
    }

    public void setGridLineWidth(Number gridLineWidth) {
        this.gridLineWidth = gridLineWidth;
    }

    public Color getGridLineColor() {
        return gridLineColor;
    }

    public void setGridLineColor(Color gridLineColor) {
        this.gridLineColor = gridLineColor;
    }

    public Color getAlternateGridColor() {
        return alternateGridColor;
    }

    public void setAlternateGridColor(Color alternateGridColor) {
        this.alternateGridColor = alternateGridColor;
    }

    public Style getLabels() {
        return labels;
    }

    public Style getTitle() {
        return title;
    }

    public Style getSubtitle() {
        return subtitle;
    }
}
