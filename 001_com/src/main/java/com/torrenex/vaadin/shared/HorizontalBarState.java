package com.torrenex.vaadin.shared;

import java.io.Serializable;

/**
 * What a horizontal bar cell shows: a label beside a bar filled to {@code fraction} (0 to 1). The
 * field names are the JSON keys the client renderer reads.
 */
public class HorizontalBarState implements Serializable {

    public String label;
    public float fraction;
    /** Extra style name of the bar, e.g. "hide". */
    public String barStyleName;
    /** CSS color of the bar; null keeps the theme's color. */
    public String backgroundColor;

    /** No label and no bar. */
    public void setEmpty() {
        label = "";
        fraction = 0;
    }
}
