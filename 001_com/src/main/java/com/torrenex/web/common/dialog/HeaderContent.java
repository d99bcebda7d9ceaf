/*
 * Supplies the icon, title and optional subtitle used to build a DialogHeader.
 */
package com.torrenex.web.common.dialog;

public interface HeaderContent {
	String getIcon();
	String getTitle();
	String getSubtitle();
}
