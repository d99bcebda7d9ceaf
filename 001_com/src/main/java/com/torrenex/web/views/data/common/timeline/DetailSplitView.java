/*
 * Lays out a view as a content container above an optional detail panel in a vertical split, with
 * a message panel shown when there is no data. Subclasses supply the message and detail components
 * and must call postConstruct after construction, because the constructor builds nothing. Hiding
 * collapses the split to 0 and locks it; showing unlocks it and restores the last position. Two
 * last positions are kept: one for normal mode and one for scrollable mode, where the root layout
 * gets a fixed pixel height.
 */
package com.torrenex.web.views.data.common.timeline;

import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.common.widgets.AttachingContainer;
import com.torrenex.web.views.data.common.DataView;
import com.torrenex.web.views.data.common.ViewEnvironment;
import com.torrenex.web.views.widgets.MessagePanel;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractSplitPanel;
import com.vaadin.ui.Component;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.VerticalSplitPanel;

import java.io.Serializable;

public abstract class DetailSplitView extends DataView
{
	private static final int HEADER_OFFSET = 118;

	private VerticalSplitPanel splitPanel;
	private AttachingContainer container;
	private MessagePanel noDataDisplay;
	private Component detailPanel;
	private boolean detailPanelVisible = false;
	/**
	 * The position is measured from the bottom because setSplitPanelPosition passes reverse=true,
	 * so these are the starting detail sizes for each mode.
	 */
	private float lastNonScrollableSplitPosition = 45;
	private float lastScrollablePosition = 55;
	private VerticalLayout rootLayout;
	private boolean scrollable;

	protected DetailSplitView(String name, ViewEnvironment environment)
	{
		super(name, environment);
	}

	protected abstract MessagePanel createNoDataDisplay();
	protected abstract Component createDetailPanel();

	protected void postConstruct()
	{
		container = new AttachingContainer();
		noDataDisplay = createNoDataDisplay();
		detailPanel = createDetailPanel();
		splitPanel = new VerticalSplitPanel();
		// The splitter click listener is not registered during integration test runs.
		if (!TorrenexApplication.getInstance().isIntegrationTest())
		{
			// A double-click on the unlocked splitter collapses the detail panel
			splitPanel.addSplitterClickListener((AbstractSplitPanel.SplitterClickListener & Serializable) event -> {
				if (event.isDoubleClick() && !splitPanel.isLocked())
					setSplitPanelPosition(0);
			});
		}
		rootLayout = new VerticalLayout();
		if (hasMargin())
			rootLayout.addStyleName("small-margin");
		else
			rootLayout.setMargin(false);
		rootLayout.setSizeFull();
		configureLayoutBeforeContainer(rootLayout);
		if (detailPanel != null)
		{
			detailPanel.addStyleName("small-margin");
			// This does nothing here because detailPanelVisible is still false, so the explicit 0
			// and the lock below set the initial collapsed state.
			hideDetailPanel();
			splitPanel.setFirstComponent(container);
			splitPanel.setSecondComponent(detailPanel);
			setSplitPanelPosition(0);
			setSplitPanelLocked(true);
			rootLayout.addComponent(splitPanel);
			rootLayout.setExpandRatio(splitPanel, 1f);
		}
		else
		{
			// Without a detail panel, the container is added directly and the split panel stays
			// out of the layout.
			rootLayout.addComponent(container);
			rootLayout.setExpandRatio(container, 1f);
		}
		setContent(rootLayout);
		showNoDataDisplay();
	}

	protected boolean hasMargin()
	{
		return true;
	}

	protected void configureLayoutBeforeContainer(VerticalLayout layout)
	{
	}

	protected AttachingContainer getContainer()
	{
		return container;
	}

	protected void showNoDataDisplay()
	{
		hideDetailPanel();
		container.setContent(noDataDisplay);
	}

	@Override
	public void vmSelectionChanged()
	{
		super.vmSelectionChanged();
		hideDetailPanel();
	}

	protected void showDetailPanel()
	{
		detailPanelVisible = true;
		setSplitPanelLocked(false);
		// Only a fully collapsed split is moved, so a position the user dragged to is kept.
		if (splitPanel.getSplitPosition() == 0)
			setSplitPanelPosition(getLastSplitPosition());
	}

	public void hideDetailPanel()
	{
		if (detailPanel != null && detailPanelVisible)
		{
			// The position is saved under the current mode before collapsing, so that
			// showDetailPanel can restore it.
			setLastSplitPosition(splitPanel.getSplitPosition());
			detailPanelVisible = false;
			setSplitPanelLocked(false);
			setSplitPanelPosition(0);
			setSplitPanelLocked(true);
		}
	}

	protected Component getDetailPanel()
	{
		return detailPanel;
	}

	public boolean isDetailPanelVisible()
	{
		return detailPanelVisible;
	}

	public void setScrollable(boolean scrollable)
	{
		if (this.scrollable == scrollable)
			return;
		
		// The base class returns -1, so the mode never changes unless a subclass supplies a
		// positive height.
		final int scrollableHeight = getScrollableHeight();
		if (scrollableHeight > 0)
		{
			// The position is saved under the old mode, then the mode is switched, then the new
			// mode's saved position is applied.
			setLastSplitPosition(splitPanel.getSplitPosition());
			this.scrollable = scrollable;
			setSplitPanelPosition(getLastSplitPosition());
			// With a scrollable height of 800, the root layout becomes 800 - 118 = 682 pixels
			// high.
			if (scrollable)
				rootLayout.setHeight(scrollableHeight - HEADER_OFFSET, Sizeable.Unit.PIXELS);
			else
				rootLayout.setHeightFull();
		}
	}

	private void setSplitPanelPosition(float position)
	{
		splitPanel.setSplitPosition(position, true);
	}

	private void setSplitPanelLocked(boolean locked)
	{
		splitPanel.setLocked(locked);
	}

	protected int getScrollableHeight()
	{
		return -1;
	}

	protected int getScrollableWidth()
	{
		return -1;
	}

	private float getLastSplitPosition()
	{
		return scrollable ? lastScrollablePosition : lastNonScrollableSplitPosition;
	}

	private void setLastSplitPosition(float position)
	{
		if (scrollable)
			lastScrollablePosition = position;
		else
			lastNonScrollableSplitPosition = position;
	}
}
