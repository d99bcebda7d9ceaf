/*
 * Turns a font icon into an HTML string and adds extra CSS classes next to its "v-icon" class,
 * plus an optional title attribute. It works by plain text replacement on the HTML that the icon
 * itself supplies.
 */
package com.torrenex.web.common.widgets;

import com.vaadin.server.FontIcon;

/**
 * Utilities for using FontIcons as HTML
 */
public class IconHtml {

    public static String toHtml(final FontIcon icon, final IconStyle... styles) {
        return toHtmlWithOptions(icon, null, null, styles);
    }

    public static String toHtmlWithOptions(final FontIcon icon, final String fontFamilyStyle, final String tooltip, final IconStyle... styles) {
        // A null icon gives an empty string, so callers can concatenate the result without
        // checking.
        if (icon == null) return "";
        String html = icon.getHtml();
        html = addFontFamilyClass(html, icon.getFontFamily());
        for (IconStyle istyle : styles) {
            String styleName = istyle.getStyleName();
            // Styles with a null name, such as NONE, are skipped. So is any name already found as
            // a substring of the HTML.
            if (styleName != null && !html.contains(styleName)) {
                html = addFontFamilyClass(html, styleName);
            }
        }
        if (fontFamilyStyle != null) {
           html = addFontFamilyClass(html, fontFamilyStyle); 
        }
        if (tooltip != null) {
            // Puts the title before every class attribute in the HTML. The tooltip text goes in
            // exactly as given.
            html = html.replace("class=\"", "title=\"" + tooltip + "\" class=\"");
        }
        return html;
    }

    private static String addFontFamilyClass(final String html, final String fontFamily) {
        // Replaces every occurrence of the quoted "v-icon" prefix, so each span in the HTML gets
        // the extra class.
        return html.replace("\"v-icon", "\"v-icon " + fontFamily);
    }
}
