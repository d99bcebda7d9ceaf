/*
 * Shows a help icon as HTML label content and puts the help text in the tooltip description. The
 * description uses the content mode chosen at construction.
 */
package com.torrenex.web.common.widgets;

import com.vaadin.server.FontIcon;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Label;

/**
 * A label that shows a help icon with the help text as its description
 */
public class HelpLabel extends Label {

    public static final FontIcon HELP_ICON = IconSet.HELP; 

    /**
     * Remembered so that later setHelpText calls render the description in the same mode the
     * constructor used.
     */
    private ContentMode contentMode;
    private boolean emphasized;

    public HelpLabel(String helpText, ContentMode contentMode) {
        super(IconHtml.toHtml(HELP_ICON), ContentMode.HTML);
        this.contentMode = contentMode;
        setHelpText(helpText);
    }

    public void setHelpText(String helpText) {
        setDescription(helpText, contentMode);
    }

    public boolean getEmphasized() {
        return emphasized;
    }

    /**
     * Returns this so the call can be chained.
     */
    public HelpLabel setEmphasized(boolean emphasized) {
        this.emphasized = emphasized;
        return this;
    }
}
