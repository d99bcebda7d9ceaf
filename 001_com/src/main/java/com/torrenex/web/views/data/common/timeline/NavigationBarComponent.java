/*
 * Component type for navigation bars, giving their style name and an empty checkEnabled hook.
 */
package com.torrenex.web.views.data.common.timeline;

import com.vaadin.ui.Component;

public interface NavigationBarComponent extends Component
{
	String NAVIGATION_BAR_STYLE = "navigation-bar";
	default void checkEnabled()
	{
	}
}
