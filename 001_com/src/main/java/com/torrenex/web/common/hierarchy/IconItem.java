/*
 * Lets a tree item supply a font icon for display.
 */
package com.torrenex.web.common.hierarchy;

import com.vaadin.server.FontIcon;

public interface IconItem {

  FontIcon getIcon();
}
