package com.torrenex.web.views.dashboard.problems;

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
 * Grid of the transactions of the dashboard period with too many slow, very slow or failed
 * calls; a click opens the call tree of the transaction with that policy.
 */
public class ProblemsView extends AbstractTreeGrid<ProblemItem> {

	public static final String GRID_ID = "problemsGrid";

	private final DashboardView dashboardView;

	public ProblemsView(DashboardView dashboardView) {
		super(new ProblemsTotals());
		this.dashboardView = dashboardView;
		initialize();
		addItemClickListener((ItemClickListener<ProblemItem> & Serializable) e -> {
			ProblemItem item = e.getItem();
			TelemetryNavigator.forComponent(this).navigateTo(CallTreeView.class,
					dashboardView.getSelectedRange().getTransactionTreeInterval(), item.getTransactionName(),
					item.getPolicyEventType());
		});
	}

	public ProblemsTotals getTotals() {
		return (ProblemsTotals) getDataProvider();
	}

	public void setProblems(List<ProblemItem> problems) {
		updateItems(problems);
	}

	@Override
	protected String createId() {
		return GRID_ID;
	}

	@Override
	protected void defineColumns() {
		addColumn((ValueProvider<ProblemItem, String> & Serializable) ProblemItem::getLabel, new HtmlRenderer())
				.setCaption("Transaction")
				.setExpandRatio(1);
		addColumn((ValueProvider<ProblemItem, HorizontalBarState> & Serializable) ProblemItem::toBarState,
				new HorizontalBarRenderer())
				.setCaption("Problems")
				.setWidth(250)
				.setHandleWidgetEvents(true);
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
