package com.welneria.framework.ui;

import java.awt.Color;

import javax.swing.UIManager;

/**
 * Facts about the installed look and feel.
 */
public class ThemeUtils {

    /**
     * True when panels have a dark background.
     */
    public static boolean isDarkTheme() {
        Color bg = UIManager.getColor("Panel.background");
        return bg != null && (bg.getRed() * 299 + bg.getGreen() * 587 + bg.getBlue() * 114) / 1000 < 128;
    }
}
