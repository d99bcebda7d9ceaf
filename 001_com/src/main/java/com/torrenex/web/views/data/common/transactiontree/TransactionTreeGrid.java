/*
 * Builds a tree grid of transaction items with a name column, a bar-rendered total-time column and
 * invocation and average columns, sorted descending by total time on setup. The provider passed in
 * supplies the name caption, the root icon and an optional transformer that setActiveFilter
 * applies to every filter. The container adapter is returned as the grid's data provider. Both are
 * stored before initTreeGrid runs, because configureNameColumn and createDataProvider read them.
 * Root items can be expanded and collapsed only when the provider is a HotSpotView.
 */
package com.torrenex.web.views.data.common.transactiontree;

import com.torrenex.agent.sampling.tree.TransactionTreePolicyType;
import com.torrenex.vaadin.HorizontalBarRenderer;
import com.torrenex.web.common.UiUtils;
import com.torrenex.web.common.containers.ValueConverters;
import com.torrenex.web.common.hierarchy.AbstractTreeGridView;
import com.torrenex.web.common.hierarchy.FilterCriteria;
import com.torrenex.web.common.hierarchy.HierarchyItem;
import com.torrenex.web.common.hierarchy.TreeDataProvider2;
import com.torrenex.web.views.data.common.treeitems.PolicyTyped;
import com.torrenex.web.views.data.common.treeitems.TransactionTreeItem;
import com.torrenex.web.views.data.transactions.HotSpotView;
import com.vaadin.server.FontIcon;
import com.vaadin.shared.data.sort.SortDirection;
import com.vaadin.ui.renderers.HtmlRenderer;

public abstract class TransactionTreeGrid<T extends TransactionTreeItem, D> extends AbstractTreeGridView<T> {

	public static final String TRANSACTION_TREE_GRID_ID = "transactionTreeGrid";

	private TransactionTreeProvider<D> treeData;
	private TransactionTreeContainer<T> containerAdapter;
	private Column<T, ?> timeColumn;

	public TransactionTreeGrid(TransactionTreeProvider<D> treeData, TransactionTreeContainer<T> containerAdapter) {
		super();
		this.treeData = treeData;
		this.containerAdapter = containerAdapter;
		initTreeGrid();
	}

	@Override
	protected void initTreeGrid() {
		super.initTreeGrid();
		// createTimeColumns must have assigned timeColumn by this point, and a subclass that
		// overrides it must still set the field.
		sort(timeColumn, SortDirection.DESCENDING);
	}

	@Override
	protected void initColumns() {

		configureNameColumn();
		createTimeColumns();

		addColumn(TransactionTreeItem::getCount, ValueConverters::formatPlain)
				.setCaption("Invocations")
				.setWidth(120.0);

		addColumn(TransactionTreeItem::getAverage, ValueConverters::formatCompact)
				.setCaption("Avg. Time")
				.setWidth(120.0);

	}

	protected void createTimeColumns() {
		timeColumn = createTimeColumn();
	}

	protected Column<T, ?> createTimeColumn() {
		// The cell shows the bar state, but sorting compares raw getTime values, so a time of 250
		// ranks above 40 in the default descending order.
		return addColumn(TransactionTreeItem::getBarState, new HorizontalBarRenderer())
				.setCaption("Total Time")
				.setComparator((a, b) -> Long.compare(a.getTime(), b.getTime()))
				.setWidth(200.0);
	}

	protected void configureNameColumn() {

		setHierarchyColumn(addColumn(item -> prefixWithIcon(item.getHtmlLabel(), item), new HtmlRenderer())
				.setCaption(treeData.getLabel())
				.setSortable(false)
				.setMinimumWidthFromContent(false)
				.setMinimumWidth(300.0)
				.setExpandRatio(1)
				.setStyleGenerator(item -> {
					// Items that are not PolicyTyped, or whose policy is null or NORMAL, get no
					// extra style; all others get a style name prefixed with "policy-".
					if (item instanceof PolicyTyped) {
						TransactionTreePolicyType policyType = ((PolicyTyped) item).getPolicyType();
						if (policyType != null && policyType != TransactionTreePolicyType.NORMAL) {
							return "policy-" + UiUtils.toStyleName(policyType);
						}
					}
					return null;
				}));

	}

	public TransactionTreeProvider<D> getProvider() {
		return treeData;
	}

	public void expandFrom(TransactionTreeGrid<?, ?> grid) {
		collapseAll();
		// Passes false for treeChanged, and the other grid's criteria still go through this grid's
		// transformer in setActiveFilter.
		setActiveFilter(grid.getFilterCriteria(), false);
	}

	@Override
	public FontIcon getIcon(HierarchyItem item) {
		FontIcon typeIcon = treeData.getIcon();
		// Only root items, meaning items with no parent, take the provider's icon, and only when
		// that icon is non-null; otherwise the superclass decides.
		if (item.getParent() == null && typeIcon != null) {
			return typeIcon;
		}
		return super.getIcon(item);
	}

	@Override
	public void setActiveFilter(FilterCriteria criteria, boolean treeChanged) {
		TransactionTreeProvider.Transformer2 transformer = treeData.getTransformer();
		// Without a transformer the criteria are passed on unchanged.
		if (transformer != null) {
			criteria = transformer.transform(criteria);
		}
		super.setActiveFilter(criteria, treeChanged);
	}

	@Override
	protected String getIdPrefix() {
		return TRANSACTION_TREE_GRID_ID;
	}

	@Override
	protected TreeDataProvider2<T> createDataProvider() {
		return containerAdapter;
	}

	public boolean isItemExpandable(HierarchyItem item) {
		return treeData instanceof HotSpotView && item.getParent() == null;
	}

	public boolean isItemCollapsible(HierarchyItem item) {
		return treeData instanceof HotSpotView && item.getParent() == null;
	}

}
