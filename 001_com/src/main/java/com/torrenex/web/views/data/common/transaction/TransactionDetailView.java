/*
 * Uses a transaction interval chart as the detail panel of a transaction view. createDetailPanel
 * delegates to the abstract createIntervalChart. getDetailPanel returns the stored panel cast to
 * that chart type. When the cursor moves, the chart scrolls to the current position and redraws.
 */
package com.torrenex.web.views.data.common.transaction;

import com.torrenex.web.views.data.common.ViewEnvironment;
import com.torrenex.web.views.data.common.timeline.TimeLineHost;
import com.torrenex.web.views.data.common.timeline.TimeLinePanel;
import com.vaadin.ui.Component;

/**
 * A view with an {@link TransactionIntervalChart} in the detail panel.
 *
 */
public abstract class TransactionDetailView extends TransactionView implements TimeLineHost {
	protected TransactionDetailView(String name, ViewEnvironment view) {
		super(name, view);
	}

	protected abstract TransactionIntervalChart createIntervalChart();

	@Override
	protected void updateCursor() {
		super.updateCursor();
		TimeLinePanel panel = getIntervalChart();
		// Skipped when no chart exists or the detail panel is hidden, so a hidden chart is not
		// redrawn.
		if (panel != null && isDetailPanelVisible()) {
			panel.scrollToCurrent();
			panel.refreshContent();
		}
	}

	protected TransactionIntervalChart getIntervalChart() {
		return (TransactionIntervalChart) super.getDetailPanel();
	}

	@Override
	protected Component getDetailPanel() {
		return getIntervalChart();
	}

	@Override
	protected Component createDetailPanel() {
		return createIntervalChart();
	}
}
