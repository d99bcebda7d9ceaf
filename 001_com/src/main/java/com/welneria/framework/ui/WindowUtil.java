package com.welneria.framework.ui;

import java.awt.KeyboardFocusManager;
import java.awt.Window;

import org.jetbrains.annotations.Nullable;

/**
 * Window helpers.
 */
public class WindowUtil {

    /**
     * The active window, as the parent for dialogs; null if no window of the application is active.
     */
    @Nullable
    public static Window getParentWindow() {
        return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    }
}
