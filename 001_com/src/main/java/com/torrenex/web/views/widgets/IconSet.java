/*
 * Constant-only holder of view icons: three re-exported from the common widget IconSet and two
 * caret icons from VaadinIcons; the private constructor blocks instances.
 */
package com.torrenex.web.views.widgets;

import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.Resource;

public class IconSet {
	
	public static final Resource arrowLeft = com.torrenex.web.common.widgets.IconSet.ARROW_LEFT; 
	public static final Resource arrowRight = com.torrenex.web.common.widgets.IconSet.ARROW_RIGHT; 
	public static final Resource search = com.torrenex.web.common.widgets.IconSet.SEARCH; 
	public static final Resource caretUp = VaadinIcons.CARET_UP; 
	public static final Resource caretDown = VaadinIcons.CARET_DOWN; 
	
	private IconSet () {}
}
