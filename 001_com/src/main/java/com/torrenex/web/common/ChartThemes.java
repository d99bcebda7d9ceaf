/*
 * Builds a chart theme from the application's current theme, sets fixed font sizes on the chart,
 * the legend and both axes, and installs it as the application's chart options theme. It also maps
 * a time-slot interval to a chart date format string.
 */
package com.torrenex.web.common;

import com.torrenex.util.TimeSlot;
import com.torrenex.web.TorrenexApplication;
import com.vaadin.addon.charts.ChartOptions;
import com.vaadin.addon.charts.model.style.AxisStyle;
import com.vaadin.addon.charts.model.style.Theme;

public class ChartThemes {

    private static final String FONT_SIZE = "12px";

    private ChartThemes() {
    }

    /**
     * Each call creates a new Theme from the current application theme and sets it, so the font
     * sizes apply to that new object only.
     */
    public static void apply() {
        Theme theme = TorrenexApplication.getInstance().getCurrentTheme().createTheme();
        theme.getChart().getStyle().setFontSize(FONT_SIZE);
        theme.getLegend().getItemStyle().setFontSize(FONT_SIZE);
        applyAxisStyle(theme.getyAxis());
        applyAxisStyle(theme.getxAxis());
        ChartOptions.get(TorrenexApplication.getInstance()).setTheme(theme);
    }

    private static void applyAxisStyle(AxisStyle style) {
        style.getLabels().setFontSize(FONT_SIZE);
        // Axis titles use a smaller size than the shared FONT_SIZE used for labels.
        style.getTitle().setFontSize("10px");
    }

    /**
     * Returns null for a null interval and for any interval without a case in the switch.
     */
    public static String getDateFormat(TimeSlot.Interval2 interval) {
        if (interval == null) {
            return null;
        }
        switch (interval) {
        case TEN_SECONDS:
            return "%Y-%m-%d %H:%M:%XSL-%XSU";
        case MINUTE:
            return "%Y-%m-%d %H:%M-%XMI";
        case TWO_MINUTES:
            return "%Y-%m-%d %H:%XMD-%XMI";
        case TEN_MINUTES:
            return "%Y-%m-%d %H:%XML-%XMU";
        case HOUR:
            return "%Y-%m-%d %H:00 to %XHI:00";
        case TWELVE_HOURS:
            return "%Y-%m-%d %XHL:00 to %XHU:00";
        }
        return null;
    }

}
