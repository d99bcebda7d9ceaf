// Stand-in for Vaadin Charts for Vaadin 8 (not served by any registry): a renderer, so this only
// keeps what the code sets so it can be read back and draws nothing.
package com.vaadin.addon.charts.model;

import java.io.Serializable;

/** The point tooltip; the formatter is JavaScript source text. */
public class Tooltip implements Serializable {

    private Boolean enabled;
    private Boolean shared;
    private Shape shape;
    private Number valueDecimals;
    private String valueSuffix;
    private String formatter;
    private String xDateFormat;

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean getShared() {
        return shared;
    }

    public void setShared(Boolean shared) {
        this.shared = shared;
    }

    public Shape getShape() {
        return shape;
    }

    public void setShape(Shape shape) {
        this.shape = shape;
    }

    public Number getValueDecimals() {
        return valueDecimals;
    }

    public void setValueDecimals(Number valueDecimals) {
        this.valueDecimals = valueDecimals;
    }

    public String getValueSuffix() {
        return valueSuffix;
    }

    public void setValueSuffix(String valueSuffix) {
        this.valueSuffix = valueSuffix;
    }

    public String getFormatter() {
        return formatter;
    }

    public void setFormatter(String formatter) {
        this.formatter = formatter;
    }

    public String getXDateFormat() {
        return xDateFormat;
    }

    public void setXDateFormat(String xDateFormat) {
        this.xDateFormat = xDateFormat;
    }
}
