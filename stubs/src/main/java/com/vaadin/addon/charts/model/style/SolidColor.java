// Stand-in for Vaadin Charts for Vaadin 8 (not served by any registry): a renderer, so this only
// keeps what the code sets so it can be read back and draws nothing.
package com.vaadin.addon.charts.model.style;

/** A single color, given as CSS text or as red, green, blue and opacity. */
public class SolidColor implements Color {

    public static final SolidColor WHITE = new SolidColor("#ffffff");
    public static final SolidColor BLACK = new SolidColor("#000000");

    private final String css;

    public SolidColor(String css) {
        this.css = css;
    }

    public SolidColor(int red, int green, int blue) {
        this("rgb(" + red + ", " + green + ", " + blue + ")");
    }

    public SolidColor(int red, int green, int blue, double opacity) {
        this("rgba(" + red + ", " + green + ", " + blue + ", " + opacity + ")");
    }

    @Override
    public String toString() {
        return css;
    }
}
