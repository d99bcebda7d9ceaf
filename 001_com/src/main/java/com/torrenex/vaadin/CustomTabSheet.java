package com.torrenex.vaadin;

import com.vaadin.ui.Component;
import com.vaadin.ui.JavaScript;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.UI;

/**
 * A tab sheet that can load a tab in a second round trip: the browser first shows what is selected
 * now, then calls back to select the tab. Callback loading is on by default; integration tests
 * turn it off so that selection happens at once.
 */
public class CustomTabSheet extends TabSheet {

    private static volatile boolean callbackLoadingEnabled = true;

    public static void setCallbackLoadingEnabled(boolean enabled) {
        callbackLoadingEnabled = enabled;
    }

    /**
     * Selects {@code component} as if the program had chosen it.
     */
    public void loadTabSheet(Component component) {
        UI ui = getUI();
        if (!callbackLoadingEnabled || ui == null) {
            setSelectedTab(component, false);
            return;
        }
        JavaScript javaScript = ui.getPage().getJavaScript();
        String function = "torrenexLoadTab" + getConnectorId();
        javaScript.addFunction(function, arguments -> {
            javaScript.removeFunction(function);
            if (component.getParent() == this) {
                setSelectedTab(component, false);
            }
        });
        javaScript.execute(function + "()");
    }
}
