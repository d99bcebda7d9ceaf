/*
 * Label stretched to full width, with both constructors applying it after the text and optional
 * content mode are set.
 */
package com.torrenex.web.common.widgets;

import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Label;

public class WideLabel extends Label {
    public WideLabel(String text) {
        super(text);

        applyFullWidth();
    }

    public WideLabel(String text, ContentMode contentMode) {
        super(text, contentMode);

        applyFullWidth();
    }

    private void applyFullWidth() {
        setWidthFull();
    }
}
