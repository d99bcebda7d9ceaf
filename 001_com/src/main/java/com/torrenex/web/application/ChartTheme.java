/*
 * Maps each application-wide DefaultTheme to a chart theme builder, plus a theme name, an
 * alternate theme name, an icon and a suffix. LIGHT and DARK each override createTheme to build a
 * fresh Vaadin Charts theme. The light theme changes only the legend background, the first palette
 * color and the tooltip; the dark theme replaces the palette and restyles the background, legend,
 * axes and tooltip. fromDefaultTheme maps a DefaultTheme back to its constant, and the shared
 * colors are static constants read only inside createTheme.
 */
package com.torrenex.web.application;

import com.torrenex.data.config.DefaultTheme;
import com.vaadin.addon.charts.model.style.AxisStyle;
import com.vaadin.addon.charts.model.style.Color;
import com.vaadin.addon.charts.model.style.LegendStyle;
import com.vaadin.addon.charts.model.style.SolidColor;
import com.vaadin.addon.charts.model.style.Theme;
import com.vaadin.addon.charts.model.style.TooltipStyle;
import com.vaadin.addon.charts.themes.ValoDarkTheme;
import com.vaadin.addon.charts.themes.ValoLightTheme;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.Resource;

import org.jetbrains.annotations.NotNull;

public enum ChartTheme {

    /**
     * Each constant's alternate theme name is the other constant's theme name, and the suffix is
     * empty for LIGHT and "_dark" for DARK.
     */
    LIGHT(DefaultTheme.LIGHT, "torrenex", "torrenex-dark", VaadinIcons.MOON, "") {
        @Override
        public Theme createTheme() {
            ValoLightTheme theme = new ValoLightTheme();
            theme.getLegend().setBackgroundColor(SolidColor.WHITE);
            // Only slot 0 of the array returned by getColors is overwritten, so every later series
            // color stays as the light theme supplied it.
            theme.getColors()[0] = lightAccentColor;
            TooltipStyle tooltip = theme.getTooltip();
            tooltip.setBackgroundColor(lightTooltipColor);
            tooltip.getStyle().setColor(SolidColor.WHITE);
            return theme;
        }
    },
    DARK(DefaultTheme.DARK, "torrenex-dark", "torrenex", VaadinIcons.SUN_O, "_dark") {
        @Override
        public Theme createTheme() {
            ValoDarkTheme theme = new ValoDarkTheme();
            // The dark palette is replaced wholesale by sixteen fixed colors, taken in series
            // order.
            theme.setColors(new Color[] { paletteColor1, paletteColor2, paletteColor3, paletteColor4, paletteColor5, paletteColor6, paletteColor7, paletteColor8,
                    paletteColor9, paletteColor10, paletteColor11, paletteColor12, paletteColor13, paletteColor14, paletteColor15, paletteColor16 });
            theme.getChart().setBackgroundColor(darkChartBackground);
            LegendStyle legend = theme.getLegend();
            legend.setBackgroundColor(darkChartBackground);
            legend.getItemStyle().setColor(darkLegendTextColor);
            legend.getItemHoverStyle().setColor(darkLegendHoverColor);
            // Only the y axis gets a grid line width and an alternate grid color; the x axis
            // receives just the shared color treatment from applyAxisStyle.
            AxisStyle style = theme.getyAxis();
            style.setGridLineWidth(1);
            applyAxisStyle(style);
            // The alternate grid color is the chart background's RGB (80, 90, 93) with alpha 0, so
            // alternate bands are fully transparent.
            style.setAlternateGridColor(darkAlternateGridColor);
            applyAxisStyle(theme.getxAxis());

            TooltipStyle tooltip = theme.getTooltip();
            tooltip.setBackgroundColor(darkTooltipColor);
            // The dark tooltip is a light gray (216, 220, 222) at 0.9 opacity, so its text is
            // black; LIGHT mirrors this with a dark tooltip and white text.
            tooltip.getStyle().setColor(SolidColor.BLACK);
            return theme;
        }

        // Declared in DARK's constant body, so only DARK's createTheme can call it; it sets the
        // grid lines, labels, title and subtitle to the legend text gray.
        private void applyAxisStyle(AxisStyle style) {
            style.setGridLineColor(darkLegendTextColor);
            style.getLabels().setColor(darkLegendTextColor);
            style.getTitle().setColor(darkLegendTextColor);
            style.getSubtitle().setColor(darkLegendTextColor);
        }
    };

    /**
     * These static fields are initialized after the enum constants are built, so they are still
     * null during constant construction. createTheme can read them because it runs after class
     * initialization, but they must not be passed as constructor arguments.
     */
    private static final Color lightTooltipColor = new SolidColor(50, 50, 50, 0.9);
    private static final Color paletteColor1 = new SolidColor(6, 136, 221);
    private static final Color paletteColor2 = new SolidColor(182, 22, 22);
    private static final Color paletteColor3 = new SolidColor(97, 171, 33);
    private static final Color paletteColor4 = new SolidColor(197, 165, 7);
    private static final Color paletteColor5 = new SolidColor(29, 175, 168);
    private static final Color paletteColor6 = new SolidColor(182, 22, 99);
    private static final Color paletteColor7 = new SolidColor(77, 66, 138);
    private static final Color paletteColor8 = new SolidColor(204, 65, 0);
    private static final Color paletteColor9 = new SolidColor(51, 97, 144);
    private static final Color paletteColor10 = new SolidColor(170, 81, 77);
    private static final Color paletteColor11 = new SolidColor(99, 140, 64);
    private static final Color paletteColor12 = new SolidColor(144, 127, 60);
    private static final Color paletteColor13 = new SolidColor(45, 150, 159);
    private static final Color paletteColor14 = new SolidColor(150, 57, 112);
    private static final Color paletteColor15 = new SolidColor(63, 72, 141);
    private static final Color paletteColor16 = new SolidColor(154, 89, 61);
    private static final Color lightAccentColor = new SolidColor(25, 125, 225);
    private static final Color darkTooltipColor = new SolidColor(216, 220, 222, 0.9);
    private static final Color darkChartBackground = new SolidColor(80, 90, 93);
    private static final Color darkAlternateGridColor = new SolidColor(80, 90, 93, 0);
    private static final Color darkLegendTextColor = new SolidColor(175, 181, 182);
    private static final Color darkLegendHoverColor = new SolidColor(206, 209, 210);

    /**
     * Scans values() in declaration order and returns the first constant whose DefaultTheme is
     * identical to the argument. When none matches, it throws IllegalArgumentException carrying
     * the theme's name.
     */
    public static ChartTheme fromDefaultTheme(@NotNull DefaultTheme theme) {
        for (ChartTheme chartTheme : values()) {
            if (chartTheme.getDefaultTheme() == theme) {
                return chartTheme;
            }
        }
        throw new IllegalArgumentException(theme.name());
    }

    private DefaultTheme defaultTheme;
    private String themeName;
    private String alternateThemeName;
    private Resource icon;
    private String suffix;

    private ChartTheme(DefaultTheme defaultTheme, String themeName, String alternateThemeName, Resource icon, String suffix) {
        this.defaultTheme = defaultTheme;
        this.themeName = themeName;
        this.alternateThemeName = alternateThemeName;
        this.icon = icon;
        this.suffix = suffix;
    }

    public DefaultTheme getDefaultTheme() {
        return defaultTheme;
    }

    /**
     * Each override constructs a new Valo theme on every call, so changing one returned Theme does
     * not affect themes returned by earlier calls.
     */
    public abstract Theme createTheme();

    public String getThemeName() {
        return themeName;
    }

    public String getAlternateThemeName() {
        return alternateThemeName;
    }

    public Resource getIcon() {
        return icon;
    }

    public String getSuffix() {
        return suffix;
    }
}
