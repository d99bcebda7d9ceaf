/*
 * Anything that can add a captioned, iconed item with a command to a menu.
 */
package com.torrenex.web.common.widgets;

import com.vaadin.server.Resource;
import com.vaadin.ui.MenuBar;

public interface MenuItemFactory {
    MenuBar.MenuItem addMenuItem(String label, Resource picture, MenuBar.Command command);
}
