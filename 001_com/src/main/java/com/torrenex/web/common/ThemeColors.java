/*
 * Supplies chart colors in light and dark variants and maps policy event types to those colors.
 * Each getter reads the application's current chart theme on every call, so the same getter
 * returns a different color once the theme changes.
 */
package com.torrenex.web.common;

import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.application.ChartTheme;
import com.vaadin.addon.charts.model.style.SolidColor;

public class ThemeColors {

    /**
     * Each color below has a LIGHT variant, used under the light chart theme, and a DARK variant,
     * used under any other theme.
     */
    private static final SolidColor GREEN_LIGHT = new SolidColor("#98df58");

    private static final SolidColor GREEN_DARK = new SolidColor("#61ab21");

    private static final SolidColor ORANGE_LIGHT = new SolidColor("#ffba42");

    private static final SolidColor ORANGE_DARK = new SolidColor("#cc8100");

    private static final SolidColor RED_LIGHT = new SolidColor("#ec6464");

    private static final SolidColor RED_DARK = new SolidColor("#b61616");

    private static final SolidColor YELLOW_LIGHT = new SolidColor("#f9dd51");

    private static final SolidColor YELLOW_DARK = new SolidColor("#c5a507");

    private static final SolidColor PURPLE_LIGHT = new SolidColor("#b276b2");

    private static final SolidColor PURPLE_DARK = new SolidColor("#834983");

    private static final SolidColor BLUE_LIGHT = new SolidColor("#93B3D8");

    private static final SolidColor BLUE_DARK = new SolidColor("#447cbb");

    private static final SolidColor GREY_LIGHT = new SolidColor("#dcdcdc");

    private static final SolidColor GREY_DARK = new SolidColor("#7a8285");

    private ThemeColors() {
    }

    public static SolidColor getGreen() {
        return pickByTheme(GREEN_LIGHT, GREEN_DARK);
    }

    public static SolidColor getOrange() {
        return pickByTheme(ORANGE_LIGHT, ORANGE_DARK);
    }

    public static SolidColor getRed() {
        return pickByTheme(RED_LIGHT, RED_DARK);
    }

    /**
     * Normal events share the plain green returned by getGreen.
     */
    public static SolidColor getNormalColor() {
        return getGreen();
    }

    public static SolidColor getYellow() {
        return pickByTheme(YELLOW_LIGHT, YELLOW_DARK);
    }

    /**
     * Very slow events share the plain orange returned by getOrange.
     */
    public static SolidColor getVerySlowColor() {
        return getOrange();

    }

    public static SolidColor getPurple() {
        return pickByTheme(PURPLE_LIGHT, PURPLE_DARK);
    }

    public static SolidColor getBlue() {
        return pickByTheme(BLUE_LIGHT, BLUE_DARK);
    }

    public static SolidColor getGrey() {
        return pickByTheme(GREY_LIGHT, GREY_DARK);
    }

    /**
     * The theme is compared by identity with ChartTheme.LIGHT, so any other value, including null,
     * selects the dark color.
     */
    private static SolidColor pickByTheme(SolidColor lightColor, SolidColor darkColor) {
        return TorrenexApplication.getInstance().getCurrentTheme() == ChartTheme.LIGHT ? lightColor : darkColor;
    }

    /**
     * A null type throws NullPointerException at the switch, and an enum constant without a case
     * returns null.
     */
    public static SolidColor getEventColor(PolicyEventType type) {
        switch (type) {
        case OVERDUE:
            return getPurple();
        case ERROR:
            return getRed();
        case VERY_SLOW:
            return getVerySlowColor();
        case SLOW:
            return getYellow();
        case NORMAL:
            return getNormalColor();
        }
        return null;
    }
}
