package com.welneria.framework.ui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * An empty icon that only takes up space, so that texts beside it line up with items that have a
 * real icon.
 */
public class PlaceholderIcon implements Icon {
    private final int width;
    private final int height;

    public PlaceholderIcon(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
    }

    @Override
    public int getIconWidth() {
        return width;
    }

    @Override
    public int getIconHeight() {
        return height;
    }
}
