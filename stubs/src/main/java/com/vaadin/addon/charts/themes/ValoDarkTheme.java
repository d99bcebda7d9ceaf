// Stand-in for Vaadin Charts for Vaadin 8 (not served by any registry): a renderer, so this only
// keeps what the code sets so it can be read back and draws nothing.
package com.vaadin.addon.charts.themes;

import com.vaadin.addon.charts.model.style.SolidColor;
import com.vaadin.addon.charts.model.style.Theme;

/** Light text on a dark chart. */
public class ValoDarkTheme extends Theme {

    public ValoDarkTheme() {
        getChart().setBackgroundColor(new SolidColor("#333333"));
        getChart().getStyle().setColor(new SolidColor("#eeeeee"));
        getLegend().getItemStyle().setColor(new SolidColor("#eeeeee"));
    }
}
