// Stand-in for Vaadin Charts for Vaadin 8 (not served by any registry): a renderer, so this only
// keeps what the code sets so it can be read back and draws nothing.
package com.vaadin.addon.charts.themes;

import com.vaadin.addon.charts.model.style.SolidColor;
import com.vaadin.addon.charts.model.style.Theme;

/** Dark text on a white chart. */
public class ValoLightTheme extends Theme {

    public ValoLightTheme() {
        getChart().setBackgroundColor(SolidColor.WHITE);
        getChart().getStyle().setColor(new SolidColor("#333333"));
        getLegend().getItemStyle().setColor(new SolidColor("#333333"));
    }
}
