/*
 * Tree grid listing end-user transactions, with one child item per transaction under a root
 * FilterCriteria. setEndUserData builds that root and activates it. The data provider is an
 * EndUserTreeContainer, which lets each item reach the page-load total and the grid itself. The
 * default sort is the average page-load bar column, descending.
 */
package com.torrenex.web.views.data.enduser;

import com.torrenex.agent.result.EndUserTransaction;
import com.torrenex.data.transactions.EndUserData;
import com.torrenex.vaadin.HorizontalBarRenderer;
import com.torrenex.vaadin.shared.HorizontalBarState;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.common.containers.ValueConverters;
import com.torrenex.web.common.hierarchy.AbstractTreeGridView;
import com.torrenex.web.common.hierarchy.FilterCriteria;
import com.torrenex.web.common.hierarchy.TreeDataProvider2;
import com.vaadin.shared.data.sort.SortDirection;
import com.vaadin.ui.renderers.HtmlRenderer;

public class EndUserTreeGrid extends AbstractTreeGridView<EndUserTreeItem> {

	public static final String TREE_GRID_ID = "endUserTreeGrid";

	/**
	 * Kept so initTreeGrid can sort by this column after the columns exist.
	 */
	private Column<EndUserTreeItem, HorizontalBarState> pageLoadBarColumn;

	public EndUserTreeGrid() {
		initTreeGrid();
	}

	/**
	 * Items check this before adding time-line actions; here it is always true, while
	 * EndUserView's subclass ties it to the selected interval.
	 */
	public boolean isTimeLineAvailable() {
		return true;
	}
	
	@Override
	protected String getIdPrefix() {
		return TREE_GRID_ID;
	}

	@Override
	protected void initTreeGrid() {
		super.initTreeGrid();
		// Runs after super.initTreeGrid, which is expected to have called initColumns and
		// assigned pageLoadBarColumn; sorting earlier would pass a null column.
		sort(pageLoadBarColumn, SortDirection.DESCENDING);
	}

	@Override
	protected void initColumns() {
		// The name column carries the tree hierarchy and takes the spare width.
		Column<EndUserTreeItem, String> nameColumn = addColumn(EndUserTreeItem::getName)
				.setCaption("Web Transaction Name")
				.setMinimumWidthFromContent(false)
				.setMinimumWidth(300)
				.setExpandRatio(1);
		setHierarchyColumn(nameColumn);
		addColumn(EndUserTreeItem::getTransactionCount, ValueConverters::formatPlain)
				.setCaption("Transactions")
				.setHidable(true)
				.setWidth(100);
		addColumn(EndUserTreeItem::getTransactionDuration, ValueConverters::formatCompact)
				.setCaption("Transaction Duration")
				.setHidable(true)
				.setHidden(true)
				.setWidth(150);
		addColumn(EndUserTreeItem::getAverageTransactionDuration, ValueConverters::formatCompact)
				.setCaption("Ø Transaction Duration")
				.setHidable(true)
				.setWidth(150);
		addColumn(EndUserTreeItem::getPageLoadCount, ValueConverters::formatPlain)
				.setCaption("Samples")
				.setHidable(true)
				.setWidth(100);
		addColumn(EndUserTreeItem::getPageLoadDuration, ValueConverters::formatCompact)
				.setCaption("Page Load Duration")
				.setHidable(true)
				.setHidden(true)
				.setWidth(150);
		pageLoadBarColumn = addColumn(EndUserTreeItem::getAveragePageLoadDurationBarState, new HorizontalBarRenderer())
				.setCaption("Ø Page Load Duration")
				.setHidable(true)
				.setComparator((i1, i2) -> {
					return Long.compare(i1.getAveragePageLoadDuration(), i2.getAveragePageLoadDuration());
				})
				.setWidth(200);
		addColumn(EndUserTreeItem::getAverageOverheadHtml, new HtmlRenderer())
				.setCaption("Ø Overhead")
				.setComparator((i1, i2) -> {
					return Long.compare(i1.getOverheadPercent(), i2.getOverheadPercent());
				})
				.setWidth(150);
		// For small screenshots the name column may shrink to 100 instead of 300.
		if (TorrenexApplication.getInstance().isSmallScreenShot()) {
			nameColumn.setMinimumWidth(100);
		}
	}

	/**
	 * Each call replaces the tree with a fresh root holding one child per transaction, in the
	 * order getTransactions returns them.
	 */
	public void setEndUserData(EndUserData data) {
		FilterCriteria container = new FilterCriteria(getDataProvider());
		for (EndUserTransaction transaction : data.getTransactions()) {
			container.addChild(new EndUserTreeItem(transaction));
		}
		setActiveFilter(container, false);
	}

	/**
	 * Returning an EndUserTreeContainer is what lets EndUserTreeItem cast its owner to that type.
	 */
	protected EndUserTreeContainer createTreeContainer() {
		return new EndUserTreeContainer(this);
	}
	
	@Override
	protected TreeDataProvider2<EndUserTreeItem> createDataProvider() {
		return createTreeContainer();
	}

}
