package com.welneria.framework;

import java.awt.Window;
import java.io.File;

import javax.swing.JOptionPane;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

/**
 * The desktop application that uses the framework. The program creates one subclass instance at
 * startup; the framework reaches it through {@link #getInstance()}.
 */
public abstract class Application {
    private static Application instance;

    protected Application() {
        instance = this;
    }

    public static Application getInstance() {
        return instance;
    }

    @NotNull
    public abstract String getApplicationName();

    @NotNull
    public abstract File getInstallationDirectory();

    /**
     * The path of the application's node below the user preferences root.
     */
    @NotNull
    public abstract String getPreferenceRootPath();

    /**
     * The URL of the upgrade page; it has a query part, so parameters are appended with "&".
     */
    @NotNull
    public abstract String getUpgradeUrl();

    /**
     * Asks the user to choose one constant of an enum; closing the dialog chooses the cancel
     * option.
     *
     * @param messageType a {@link JOptionPane} message type
     */
    public <E extends Enum<E>> E showOptionDialog(Window parent, @Nls String title, @Nls String message, E defaultOption, E cancelOption, int messageType) {
        E[] options = defaultOption.getDeclaringClass().getEnumConstants();
        int index = JOptionPane.showOptionDialog(parent, message, title, JOptionPane.DEFAULT_OPTION, messageType, null, options, defaultOption);
        return index < 0 ? cancelOption : options[index];
    }

    /**
     * @param messageType a {@link JOptionPane} message type
     */
    public void showMessageDialog(Window parent, @Nls String title, @Nls String message, int messageType) {
        JOptionPane.showMessageDialog(parent, message, title, messageType);
    }
}
