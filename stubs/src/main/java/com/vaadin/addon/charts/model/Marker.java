// Stand-in for Vaadin Charts for Vaadin 8 (not served by any registry): a renderer, so this only
// keeps what the code sets so it can be read back and draws nothing.
package com.vaadin.addon.charts.model;

import java.io.Serializable;

public class Marker implements Serializable {

    private Boolean enabled;
    private MarkerSymbol symbol;

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public MarkerSymbol getSymbol() {
        return symbol;
    }

    public void setSymbol(MarkerSymbol symbol) {
        this.symbol = symbol;
    }
}
