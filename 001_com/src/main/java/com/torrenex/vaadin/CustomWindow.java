package com.torrenex.vaadin;

import com.vaadin.ui.Window;

/**
 * A window with a hook that runs when the window is shown, and a close that first lets the
 * window go and then runs follow-up work.
 */
public class CustomWindow extends Window {

    @Override
    public void attach() {
        super.attach();
        windowShown();
    }

    /**
     * Called each time the window is added to the UI; subclasses set the focus here.
     */
    protected void windowShown() {
    }

    /**
     * Closes the window as its close button would, then runs {@code afterClose}.
     */
    public void clickClose(Runnable afterClose) {
        close();
        afterClose.run();
    }
}
