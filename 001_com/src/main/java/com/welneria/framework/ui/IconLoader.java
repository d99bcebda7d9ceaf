package com.welneria.framework.ui;

import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Loads the framework's icons from the {@code icons} folder beside this class.
 */
public class IconLoader {
    public static final ImageIcon ADD_COLORIZATION = load("colorization_add_16.png");
    public static final ImageIcon EDIT_COLORIZATION = load("colorization_edit_16.png");
    public static final ImageIcon REMOVE_COLORIZATION = load("colorization_remove_16.png");
    public static final ImageIcon KEY_ICON = load("key_32.png");

    /**
     * The icon of the given file name, or null if there is no such icon.
     */
    public static ImageIcon load(String fileName) {
        URL url = IconLoader.class.getResource("icons/" + fileName);
        return url != null ? new ImageIcon(url) : null;
    }
}
