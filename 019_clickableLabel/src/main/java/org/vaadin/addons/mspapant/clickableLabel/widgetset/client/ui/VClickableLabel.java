package org.vaadin.addons.mspapant.clickableLabel.widgetset.client.ui;

import com.vaadin.terminal.gwt.client.ui.VButton;

public class VClickableLabel extends VButton {

    /** Set the CSS class name to allow styling. */
    public static final String CLASSNAME = "v-clickableLabel";

    public VClickableLabel() {
        // The default button style is removed before adding CLASSNAME, so button theme rules stop
        // applying and only v-clickableLabel styling remains.
        removeStyleName("v-button");
        addStyleName(CLASSNAME);
    }

}
