// Stand-in for Vaadin Charts for Vaadin 8 (not served by any registry): a renderer, so this only
// keeps what the code sets so it can be read back and draws nothing.
package com.vaadin.addon.charts.model;

import com.vaadin.addon.charts.model.style.Style;

import java.io.Serializable;

/** Axis labels; the formatter is JavaScript source text. */
public class Labels implements Serializable {

    private Boolean useHTML;
    private Style style;
    private String formatter;

    public Boolean getUseHTML() {
        return useHTML;
    }

    public void setUseHTML(Boolean useHTML) {
        this.useHTML = useHTML;
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public String getFormatter() {
        return formatter;
    }

    public void setFormatter(String formatter) {
        this.formatter = formatter;
    }
}
