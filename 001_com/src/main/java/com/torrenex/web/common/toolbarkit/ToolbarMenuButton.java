/*
 * A toolbar button whose click opens a context menu placed under it; the menu is built in the
 * styleButton hook, and MenuItemFactory.addMenuItem fills it.
 */
package com.torrenex.web.common.toolbarkit;

import com.welneria.vaadin.sizereporter.SizeReporter;
import com.torrenex.web.common.widgets.MenuItemFactory;
import com.vaadin.contextmenu.ContextMenu;
import com.vaadin.server.Resource;
import com.vaadin.ui.MenuBar;

import java.io.Serializable;

public class ToolbarMenuButton extends ToolbarButton implements MenuItemFactory {
	private ContextMenu contextMenu;
	private SizeReporter sizeReporter;

	public ToolbarMenuButton(final String text, final Resource icon) {
		super(text, icon);
	}

	public ToolbarMenuButton(final ToolbarAction action) {
		super(action);
	}

	/**
	 * This runs from the ToolbarButton constructor, so contextMenu and sizeReporter must keep no
	 * field initializers, or these assignments would be reset to null.
	 */
	@Override
	protected void styleButton(final Resource icon) {
		super.styleButton(icon);
		setId(toString());
		contextMenu = new ContextMenu(this, false);
		// Opens the menu just below the button.
		addClickListener((ClickListener & Serializable) e -> contextMenu.open(e.getClientX() - e.getRelativeX() + 3, e.getClientY()
				- e.getRelativeY() + sizeReporter.getHeight() + 1));
		// The click listener reads sizeReporter only on a click. For example, clientY 110,
		// relativeY 10 and height 32 open the menu at y 133.
		sizeReporter = new SizeReporter(this);
	}

	@Override
	public MenuBar.MenuItem addMenuItem(final String caption, final Resource icon, final MenuBar.Command command) {
		return contextMenu.addItem(caption, icon, command);
	}
}
