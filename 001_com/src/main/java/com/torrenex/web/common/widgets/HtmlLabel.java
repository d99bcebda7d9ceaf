package com.torrenex.web.common.widgets;

import com.vaadin.shared.ui.ContentMode;

import org.intellij.lang.annotations.Language;

/**
 * A help label whose help text is HTML
 */
@SuppressWarnings("serial")
public class HtmlLabel extends HelpLabel {

    /**
     * The help text is rendered as HTML in the tooltip.
     */
    public HtmlLabel(@Language("HTML") final String value) {
        super(value, ContentMode.HTML);
    }

    /**
     * Chooses whether the help text is shown as HTML or as plain text.
     */
    public HtmlLabel withHtml(boolean html) {
        setDescription(getDescription(), html ? ContentMode.HTML : ContentMode.TEXT);
        return this;
    }
}
