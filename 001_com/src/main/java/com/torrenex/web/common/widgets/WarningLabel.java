/*
 * Full-width label carrying the warning-label style, with both constructors applying the same
 * styling after the text is set.
 */
package com.torrenex.web.common.widgets;

import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Label;

public class WarningLabel extends Label {
    public WarningLabel(String text) {
        super(text);

        applyWarningStyle();
    }

    public WarningLabel(String text, ContentMode contentMode) {
        super(text, contentMode);

        applyWarningStyle();
    }

    private void applyWarningStyle() {
        addStyleName("warning-label");
        setWidthFull();
    }
}
