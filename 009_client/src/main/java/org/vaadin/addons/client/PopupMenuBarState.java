/*
 * Adds two Integer-keyed string maps, for menu item URLs and targets, to the menu bar's shared
 * state.
 */
package org.vaadin.addons.client;

import com.vaadin.shared.ui.menubar.MenuBarState;

import java.util.Map;

@SuppressWarnings("serial")
public class PopupMenuBarState extends MenuBarState {
	public Map<Integer, String> menuItemUrls;
	public Map<Integer, String> menuItemTargets;
}
