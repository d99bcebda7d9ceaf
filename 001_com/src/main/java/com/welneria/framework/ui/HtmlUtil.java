package com.welneria.framework.ui;

/**
 * Turns message texts into HTML for Swing components.
 */
public class HtmlUtil {

    /**
     * Wraps the text in an html element; a part written as {@code {text:b}} becomes bold.
     */
    public static String toHtml(String text) {
        return "<html>" + text.replaceAll("\\{([^{}]*):b}", "<b>$1</b>") + "</html>";
    }
}
