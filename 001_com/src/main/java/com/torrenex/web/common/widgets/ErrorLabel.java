package com.torrenex.web.common.widgets;

import com.welneria.framework.events.NameFormatter;
import com.vaadin.shared.ui.ContentMode;

/**
 * A label for rendering field errors
 */
public class ErrorLabel extends WideLabel {

    public enum ErrorStyle {
        FORM, IMPORTANT
    }

    private ErrorStyle style;

    public ErrorLabel(final ErrorStyle style) {
        // The label starts empty and hidden; setValue makes it visible.
        super("", ContentMode.HTML);
        this.style = style;
        applyStyle();
    }

    /*
     * Apply style and set to be invisible by default
     */
    private void applyStyle() {
        setStyleName("v-form-errormessage");
        if (style == ErrorStyle.IMPORTANT) {
            addStyleName("error-text");
        }
        setVisible(false);
    }

    /**
     * Formats the message and shows the label only if the result is not empty
     */
    @Override
    public void setValue(final String value) {
        // The check below relies on this result never being null; an empty result hides the label.
        final String formatted = NameFormatter.format(value);
        super.setValue(formatted);
        setVisible(!formatted.isEmpty());
    }
}
