package com.torrenex.web.views.dashboard.transactions;

import com.torrenex.vaadin.HorizontalBarRenderer;
import com.torrenex.vaadin.shared.HorizontalBarState;
import com.torrenex.web.common.grid.AbstractTreeGrid;
import com.torrenex.web.views.TelemetryNavigator;
import com.torrenex.web.views.dashboard.DashboardView;
import com.torrenex.web.views.data.transactions.CallTreeView;
import com.vaadin.data.ValueProvider;
import com.vaadin.ui.components.grid.ItemClickListener;
import com.vaadin.ui.renderers.HtmlRenderer;

import java.io.Serializable;
import java.util.List;

/**
 * Grid of the transactions of the dashboard period with their total time, invocations and
 * average time; the bar of the primary measure is shown. A click opens the call tree of the
 * transaction.
 */
public class TransactionGrid extends AbstractTreeGrid<TransactionRow> {

	public static final String GRID_ID = "dashboardTransactionGrid";

	public TransactionGrid(DashboardView dashboardView) {
		super(new TransactionAggregate());
		initialize();
		addItemClickListener((ItemClickListener<TransactionRow> & Serializable) e -> TelemetryNavigator.forComponent(this)
				.navigateTo(CallTreeView.class, dashboardView.getSelectedRange().getTransactionTreeInterval(),
						e.getItem().getTransactionName(), null));
	}

	/**
	 * The maxima the rows scale their bars against.
	 */
	public TransactionAggregate getAggregate() {
		return (TransactionAggregate) getDataProvider();
	}

	/**
	 * Disables the grid until the refreshed rows arrive.
	 */
	public void prepareRefresh() {
		setEnabled(false);
	}

	public void setItems(List<TransactionRow> rows) {
		updateItems(rows);
		setEnabled(true);
	}

	@Override
	protected String createId() {
		return GRID_ID;
	}

	@Override
	protected void defineColumns() {
		addColumn((ValueProvider<TransactionRow, String> & Serializable) TransactionRow::getLabel, new HtmlRenderer())
				.setCaption("Transaction")
				.setExpandRatio(1);
		addColumn((ValueProvider<TransactionRow, HorizontalBarState> & Serializable) TransactionRow::getTotalTimeBar,
				new HorizontalBarRenderer())
				.setCaption("Total Time")
				.setWidth(150)
				.setHandleWidgetEvents(true);
		addColumn((ValueProvider<TransactionRow, HorizontalBarState> & Serializable) TransactionRow::getCountBar,
				new HorizontalBarRenderer())
				.setCaption("Invocations")
				.setWidth(150)
				.setHandleWidgetEvents(true);
		addColumn((ValueProvider<TransactionRow, HorizontalBarState> & Serializable) TransactionRow::getAverageTimeBar,
				new HorizontalBarRenderer())
				.setCaption("Avg. Time")
				.setWidth(150)
				.setHandleWidgetEvents(true);
	}

	@Override
	protected boolean isSortable() {
		return false;
	}

	@Override
	protected boolean isLinkRows() {
		return true;
	}

	@Override
	protected boolean isSelectionDisabled() {
		return true;
	}
}
