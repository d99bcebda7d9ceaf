// Stand-in for Vaadin Charts for Vaadin 8 (not served by any registry): a renderer, so this only
// keeps what the code sets so it can be read back and draws nothing.
package com.vaadin.addon.charts;

import com.vaadin.addon.charts.model.style.Theme;
import com.vaadin.server.AbstractExtension;
import com.vaadin.server.Extension;
import com.vaadin.ui.UI;

/** Chart settings shared by all charts of one UI, such as the theme. */
public class ChartOptions extends AbstractExtension {

    private Theme theme;

    private ChartOptions(UI ui) {
        super(ui);
    }

    /** The UI's options, created on first use. */
    public static ChartOptions get(UI ui) {
        for (Extension extension : ui.getExtensions()) {
            if (extension instanceof ChartOptions) {
                return (ChartOptions) extension;
            }
        }
        return new ChartOptions(ui);
    }

    public Theme getTheme() {
        return theme;
    }

    public void setTheme(Theme theme) {
        this.theme = theme;
    }
}
