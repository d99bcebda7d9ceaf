// Stand-in for Vaadin Charts for Vaadin 8 (not served by any registry): a renderer, so this only
// keeps what the code sets so it can be read back and draws nothing.
package com.vaadin.addon.charts.model;

import java.io.Serializable;

public class Legend implements Serializable {

    private Boolean enabled;
    private Number borderWidth;
    private Number y;

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Number getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(Number borderWidth) {
        this.borderWidth = borderWidth;
    }

    public Number getY() {
        return y;
    }

    public void setY(Number y) {
        this.y = y;
    }
}
