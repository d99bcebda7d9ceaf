/*
 * Paints radio-style menu items with a checked image instead of the usual check mark when the item
 * is selected and has no real icon of its own. paintMenuItem makes this choice on every paint. For
 * an IconMenuItem it lends the image to the item while the superclass paints; for any other item
 * it passes the image in as the check icon. The superclass paint then calls paintBackground, which
 * tints a 20-pixel strip behind the check area of selected items.
 */
package com.welneria.framework.laf;

import com.welneria.framework.ui.IconMenuItem;
import com.welneria.framework.ui.PlaceholderIcon;
import com.welneria.framework.ui.ThemeUtils;
import com.welneria.framework.ui.IconLoader;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicRadioButtonMenuItemUI;

public class CheckMenuItemUI extends BasicRadioButtonMenuItemUI {

	/**
	 * Loaded once when the class initializes and shared by every instance.
	 */
	private static final Icon checkedIcon = IconLoader.load("checked_16.png");
        
	public static ComponentUI createMenuItemUI(JComponent c) {
        return new CheckMenuItemUI();
    }
	
    public static final Color selectionColor;
        
    static {
        // Chosen once at class load: dark themes take the UIManager list selection background and
        // light themes a fixed pale blue, so a later theme switch does not change it.
        selectionColor = ThemeUtils.isDarkTheme() ? UIManager.getColor("List.selectionBackground") : new Color(204,228,247);
    }
    
    private boolean usesCheckIcon;
    
    @Override
    protected void paintBackground(Graphics g, JMenuItem menuItem, Color bgColor) {
        super.paintBackground(g, menuItem, bgColor);
        if (menuItem.isSelected()) {
            Color oldColor = g.getColor();
            g.setColor(selectionColor);
            // The strip starts 2 pixels right of the border's left inset and leaves 1 pixel at top
            // and bottom; with a left inset of 5 and a height of 24 it covers x 7 to 26 and y 1 to
            // 22.
            int height = menuItem.getHeight();
            // Highlight the area of the check icon
            g.fillRect(getCheckIconInset(menuItem) + 2, 1, 20, height - 2);
            g.setColor(oldColor);
        }
    }
    
    /**
     * Returns the left border inset, or 2 when the item has no border.
     */
    private int getCheckIconInset(JMenuItem menuItem) {
        Border border = menuItem.getBorder();
        int borderInset = 2;
        if (border != null) {
            Insets insets = border.getBorderInsets(menuItem);
            borderInset = insets.left;
        }
        return borderInset;
    }    

    /**
     * Reads the menuItem field set by the superclass, so it only gives a meaningful answer while
     * this UI is installed; a PlaceholderIcon counts as no icon.
     */
    private boolean hasNoRealIcon() {
        return menuItem.getIcon() == null || menuItem.getIcon() instanceof PlaceholderIcon;
    }
  
    @Override
    protected void paintMenuItem(Graphics g, JComponent c,
                                 Icon checkIcon, Icon arrowIcon,
                                 Color background, Color foreground,
                                 int defaultTextIconGap) {
        // Recomputed on every paint, because the item's icon can change between paints.
        usesCheckIcon = hasNoRealIcon();
        if (usesCheckIcon && menuItem.isSelected()) {
            if (menuItem instanceof IconMenuItem) {
                // Let the menu item show the checked icon
                ((IconMenuItem)menuItem).setCheckedIcon(checkedIcon);
            } else {
                // Not an IconMenuItem, so paint the checked icon as the check icon
                checkIcon = checkedIcon;
            }
        }
        super.paintMenuItem(g, c, checkIcon, arrowIcon, background, foreground, defaultTextIconGap);
        // Clears the lent icon after painting whenever the item had no real icon, selected or not,
        // so the IconMenuItem does not keep showing it.
        if (usesCheckIcon && menuItem instanceof IconMenuItem) {
            // Remove our checked icon
            ((IconMenuItem)menuItem).setCheckedIcon(null);
        }
    }

}
