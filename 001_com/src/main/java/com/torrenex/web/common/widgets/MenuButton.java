/*
 * Context menu button whose factory method adds each label, icon and command straight to its own
 * context menu.
 */
package com.torrenex.web.common.widgets;

import com.vaadin.server.Resource;
import com.vaadin.ui.MenuBar;

public class MenuButton extends ContextMenuButton implements MenuItemFactory {
    public MenuButton(String caption, boolean linkStyle) {
        super(caption, linkStyle);
    }

    @Override
    public MenuBar.MenuItem addMenuItem(String label, Resource picture, MenuBar.Command command) {
        return getContextMenu().addItem(label, picture, command);
    }
}
