/*
 * Adds a navigation bar above the content container of the split detail view, and can switch
 * scrollable mode as the view size changes. Subclasses supply the bar, and updateData only
 * rechecks its enabled state.
 */
package com.torrenex.web.views.data.common.timeline;

import com.torrenex.web.common.responsive.ActionSwitcher;
import com.torrenex.web.common.responsive.ViewSize;
import com.torrenex.web.views.data.common.ViewEnvironment;
import com.vaadin.ui.VerticalLayout;

public abstract class NavigatedDetailView extends DetailSplitView
{
	private NavigationBarComponent navigationBar;
	private ActionSwitcher responsiveHeightLayoutSwitcher;

	protected NavigatedDetailView(String name, ViewEnvironment environment)
	{
		super(name, environment);
	}
	
	protected abstract NavigationBarComponent createNavigationBar();

	@Override
	protected void postConstruct()
	{
		// The bar must exist before super.postConstruct, which calls
		// configureLayoutBeforeContainer to add it to the layout.
		navigationBar = createNavigationBar();
		super.postConstruct();
		
		final int scrollableHeight = getScrollableHeight();
		final int scrollableWidth = getScrollableWidth();
		if (scrollableHeight > 0)
			responsiveHeightLayoutSwitcher = new ActionSwitcher(this, (w, h) -> {
				// The view counts as small when its height is below the scrollable height and its
				// width is below the scrollable width, or at any width if no width is set.
				return (scrollableWidth < 0 || w < scrollableWidth) && h < scrollableHeight;
			}, size -> {
				// Size changes while the detail panel is hidden are ignored; restoreScrollable
				// reapplies the current size when the panel opens.
				if (isDetailPanelVisible())
					setScrollable(size == ViewSize.SMALL);
			});
	}
	
	@Override
	protected void showDetailPanel()
	{
		super.showDetailPanel();
		restoreScrollable();
	}
	
	protected void restoreScrollable()
	{
		if (responsiveHeightLayoutSwitcher != null)
			responsiveHeightLayoutSwitcher.refresh();
	}

	@Override
	protected void configureLayoutBeforeContainer(VerticalLayout layout)
	{
		layout.addComponent(navigationBar);
	}
	
	@Override
	public void updateData()
	{
		navigationBar.checkEnabled();
	}

	protected NavigationBarComponent getNavigationBar()
	{
		return navigationBar;
	}
}
