/*
 * Shows transaction trees in a grid and, when the tree provider is a TransactionTreeView, filters
 * the grid rows by policy event type. createCaptionHelper installs a PolicyEventTypeSelector bound
 * to the view's mode. getItemFilter later reads that selector back from the filter bar, and it
 * does this only in SPLIT mode. It combines the text patterns with the chosen type in
 * PolicyEventTypeFilter.
 */
package com.torrenex.web.views.data.common.transactiontree;

import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.web.common.filterbar.FilterBar;
import com.torrenex.web.common.filterbar.FilterPatternList;
import com.torrenex.web.common.hierarchy.HierarchyItem;
import com.torrenex.web.common.hierarchy.ItemFilter;
import com.torrenex.web.common.hierarchy.TreeItemFilter;
import com.torrenex.web.views.data.common.treeitems.TransactionTreeItem;
import com.torrenex.web.views.data.common.treeitems.TransactionTreeNode;
import com.torrenex.web.views.data.transactions.PolicyViewMode;
import com.torrenex.web.views.data.transactions.TransactionTreeView;

public class SplitTransactionTreeHandler<D> extends TransactionTreeGrid<TransactionTreeItem, D> {
	public SplitTransactionTreeHandler(TransactionTreeProvider<D> provider, TransactionTreeContainer<TransactionTreeItem> container) {
		super(provider, container);
	}

	public void add(D details) {
		// The provider builds a tree from the details against this grid's data provider, and the
		// result becomes the active filter with the flag set to false.
		setActiveFilter(getProvider().createTree(details, getDataProvider()), false);
	}

	@Override
	protected FilterBar<?> createCaptionHelper() {
		// The selector is created only for a TransactionTreeView provider, and getItemFilter
		// relies on this when it casts the filter bar under the same condition.
		if (getProvider() instanceof TransactionTreeView) {
			TransactionTreeView navigator = (TransactionTreeView) getProvider();
			return new PolicyEventTypeSelector(this, navigator.getMode());
		}
		return super.createCaptionHelper();
	}

	@Override
	public ItemFilter getItemFilter() {
		TransactionTreeProvider provider = getProvider();
		if (provider instanceof TransactionTreeView && ((TransactionTreeView) provider).getMode().getOption() == PolicyViewMode.SPLIT) {
			PolicyEventTypeSelector selector = (PolicyEventTypeSelector) getFilterBar();
			FilterPatternList patterns = selector.buildFilter();
			PolicyEventType policyType = selector.getPolicyEventType();
			// Returning null when neither patterns nor a type are set leaves the grid unfiltered
			// instead of creating a filter that accepts everything.
			if (patterns == null && policyType == null) {
				return null;
			}
			return new PolicyEventTypeFilter(patterns, policyType);
		}
		return super.getItemFilter();
	}

	/**
	 * Rejects rows whose mapped policy type differs from the chosen one, then applies the
	 * inherited pattern matching. A null type skips the type check entirely.
	 */
	private static class PolicyEventTypeFilter extends TreeItemFilter {
		private PolicyEventType policyType;

		public PolicyEventTypeFilter(FilterPatternList patterns, PolicyEventType policyType) {
			super(patterns);
			this.policyType = policyType;
		}

		@Override
		public boolean accepts(HierarchyItem item) {
			if (policyType != null) {
				// When a type is chosen, items that are not TransactionTreeNode, such as hot spot
				// rows, can never match, so they are always filtered out.
				if (!(item instanceof TransactionTreeNode)) {
					return false;
				}
				TransactionTreeNode treeNode = (TransactionTreeNode) item;
				TransactionTree tree = treeNode.getTransactionTree();
				// The node's tree-level policy type is converted to a PolicyEventType before it is
				// compared by identity with the selected enum constant.
				if (PolicyEventType.getByTransactionTreeType(treeNode.getPolicyType()) != policyType) {
					return false;
				}
			}
			return super.accepts(item);
		}
	}
}
