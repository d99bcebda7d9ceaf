/*
 * Declares a serializable callback with a single method that takes no arguments and returns
 * nothing.
 */
package org.vaadin.addons.windowheaderextension;

import java.io.Serializable;

public interface WindowButtonClickListener extends Serializable {
    /**
     * No event data is passed, so implementations must capture any context they need themselves.
     */
    public void buttonClicked();
}
