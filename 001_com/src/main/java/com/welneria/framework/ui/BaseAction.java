package com.welneria.framework.ui;

import javax.swing.AbstractAction;

/**
 * Base of the framework's actions.
 */
public abstract class BaseAction extends AbstractAction {
    /**
     * Key of the shorter name shown on toolbar buttons.
     */
    public static final String TOOLBAR_NAME = "toolbarName";

    public void setToolbarName(String toolbarName) {
        putValue(TOOLBAR_NAME, toolbarName);
    }

    public void setActionEnabled(boolean enabled) {
        setEnabled(enabled);
    }
}
