// Stand-in for Vaadin Charts for Vaadin 8 (not served by any registry): a renderer, so this only
// keeps what the code sets so it can be read back and draws nothing.
package com.vaadin.addon.charts.model;

import java.io.Serializable;

/** The chart's title. */
public class Title implements Serializable {

    private String text;

    public Title(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
