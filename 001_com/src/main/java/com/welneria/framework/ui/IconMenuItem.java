package com.welneria.framework.ui;

import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;

/**
 * A check box menu item that can show a checked icon in the place of its own icon.
 */
public class IconMenuItem extends JCheckBoxMenuItem {
    private Icon checkedIcon;

    public IconMenuItem(String text, Icon icon) {
        super(text, icon);
    }

    /**
     * While set, the checked icon is shown instead of the item's icon.
     */
    public void setCheckedIcon(Icon checkedIcon) {
        this.checkedIcon = checkedIcon;
    }

    @Override
    public Icon getIcon() {
        return checkedIcon != null ? checkedIcon : super.getIcon();
    }
}
