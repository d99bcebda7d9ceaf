// Stand-in for Vaadin Charts for Vaadin 8 (not served by any registry): a renderer, so this only
// keeps what the code sets so it can be read back and draws nothing.
package com.vaadin.addon.charts;

import com.vaadin.addon.charts.model.style.Theme;
import com.vaadin.ui.UI;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Chart settings shared by all charts of one UI, such as the theme. Kept on the server only (not an
 * extension), so the browser is asked for no client part.
 */
public class ChartOptions implements Serializable {

    private static final Map<UI, ChartOptions> OPTIONS = Collections.synchronizedMap(new WeakHashMap<>());

    private Theme theme;

    /** The UI's options, created on first use. */
    public static ChartOptions get(UI ui) {
        return OPTIONS.computeIfAbsent(ui, key -> new ChartOptions());
    }

    public Theme getTheme() {
        return theme;
    }

    public void setTheme(Theme theme) {
        this.theme = theme;
    }
}
