/*
 * Standalone UI using the valo theme that fills the page with a tab sheet of three empty tabs
 * sharing one icon.
 */
package com.torrenex.web.application.test;

import com.torrenex.web.common.widgets.CompactLayout;
import com.vaadin.annotations.Theme;
import com.vaadin.server.ThemeResource;
import com.vaadin.server.VaadinRequest;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

@Theme("valo")
public class TabSheetDemo extends UI {

	@Override
	protected void init(VaadinRequest request) {
		VerticalLayout rootLayout = new CompactLayout();
		rootLayout.setSizeFull();
		VerticalLayout tabsLayout = new CompactLayout();
		tabsLayout.setSizeFull();
		TabSheet tabSheet = new TabSheet();
		tabSheet.setSizeFull();
		tabsLayout.addComponent(tabSheet);
		// A ThemeResource path is resolved inside the current theme's folder, so "../" steps out
		// of it to load the icon from the reindeer theme.
		ThemeResource icon = new ThemeResource("../reindeer/common/icons/error.png");
		tabSheet.addTab(new CompactLayout(), "One", icon);
		tabSheet.addTab(new CompactLayout(), "Two", icon);
		tabSheet.addTab(new CompactLayout(), "Three", icon);
		rootLayout.addComponent(tabsLayout);
		// The expand ratio of 1 lets the tabs layout take all of the root layout's remaining
		// height.
		rootLayout.setExpandRatio(tabsLayout, 1);
		setContent(rootLayout);
	}

}
