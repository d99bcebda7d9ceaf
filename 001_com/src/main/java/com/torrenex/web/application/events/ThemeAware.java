package com.torrenex.web.application.events;

/**
 * A component that redraws itself when the theme changes.
 */
public interface ThemeAware {
    void themeChanged();
}
