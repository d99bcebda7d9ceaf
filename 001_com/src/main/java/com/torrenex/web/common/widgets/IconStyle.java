/*
 * Lists optional CSS class names for icons. IconHtml adds each non-null name to the icon's HTML.
 */
package com.torrenex.web.common.widgets;

public enum IconStyle {
    NONE, BASE_HEIGHT("base-height"), CENTERED("centered-icon"), MIDDLE("middle-aligned"), WARNING("warning-icon"), ERROR("error-icon"), INLINE_SPACING("inline-spacing"), RIGHT_SPACING(
            "right-spacing"), ACTIVE("active-icon"), INACTIVE("inactive-icon");

    IconStyle(String styleName) {
        this.styleName = styleName;
    }

    /**
     * Used by NONE, which gets a null style name that IconHtml skips.
     */
    IconStyle() {
        this(null);
    }

    public String getStyleName() {
        return styleName;
    }

    String styleName;
}
