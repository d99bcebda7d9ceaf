/*
 * Base for a tree grid whose rows come from a TreeDataProvider2 rooted at a FilterCriteria tree,
 * with a filter bar placed below it. Subclasses supply the provider, the columns and the id
 * prefix. initTreeGrid must run before the filter methods, because it installs the provider and
 * the filter bar that they read. A filter change builds a new tree through FilterFactory and then
 * does one of two things: it swaps the provider root and replays the saved expansion, or it merges
 * the new tree into the current one so existing item instances survive. Client row actions go to
 * the item whose handle equals the row index.
 */
package com.torrenex.web.common.hierarchy;

import com.torrenex.vaadin.CustomTreeGrid;
import com.torrenex.web.application.events.ClientActionHandler;
import com.torrenex.web.common.UiUtils;
import com.torrenex.web.common.filterbar.FilterApplier;
import com.torrenex.web.common.filterbar.FilterBar;
import com.torrenex.web.common.filterbar.SearchFilterBar;
import com.torrenex.web.common.widgets.TreeUtil;
import com.vaadin.data.provider.DataProvider;
import com.vaadin.server.FontIcon;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Grid;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractTreeGridView<T extends HierarchyItem> extends CustomTreeGrid<T>
		implements ClientActionHandler, TreeUtil.HierarchicalSource<T>, TreeView, FilterApplier {
	/**
	 * Criteria as last passed in, before FilterFactory applies the filter bar. It is null until a
	 * filter is set or a TreeDataProvider2 is installed, and that null decides whether
	 * updateFilter replaces or merges.
	 */
	private FilterCriteria activeFilter;
	/**
	 * Tree built from the criteria and installed as the provider root; updateFilter merges later
	 * trees into this same instance.
	 */
	private FilterCriteria appliedFilter;
	private FilterBar<?> captionHelper;

	protected abstract String getIdPrefix();

	protected abstract void initColumns();

	protected void initTreeGrid() {
		setSizeFull();
		// setDataProvider also resets both filter fields to the provider's root, so it must come
		// before any filter call.
		setDataProvider(createDataProvider());
		initColumns();
		UiUtils.disableResizing(this);
		setId(getIdPrefix());
		// Created after the provider and columns; addToLayout and getFilterBar use it without a
		// null check.
		captionHelper = createCaptionHelper();
		// The selection mode is set to none when isSelectable returns false.
		if (!isSelectable()) {
			setSelectionMode(Grid.SelectionMode.NONE);
		}
	}

	protected abstract TreeDataProvider2<T> createDataProvider();

	protected boolean isSelectable() {
		return true;
	}

	protected FilterBar<?> createCaptionHelper() {
		return new SearchFilterBar(this, getCaptionPrefix());
	}

	protected String getCaptionPrefix() {
		return "";
	}

	@Override
	public void applyFilter() {
		setActiveFilter(activeFilter, true);
	}

	public void setActiveFilter(FilterCriteria filter, boolean reset) {
		this.activeFilter = filter;
		// On reset, an empty SelectionNode leaves every item collapsed. Otherwise the current
		// expansion is captured before setRoot replaces the items it refers to.
		TreeUtil.SelectionNode expansion = reset ? new TreeUtil.SelectionNode(null) : createExpansionState();
		appliedFilter = FilterFactory.createFilter(filter, this);
		getDataProvider().setRoot(appliedFilter);
		// Replayed only once the new root is in the provider, so it is matched against the new
		// items.
		applyExpansionState(expansion);
	}

	/**
	 * The tree last set, before the filter bar's filter is applied.
	 */
	public FilterCriteria getFilterCriteria() {
		return activeFilter;
	}

	public void collapseAll() {
		List<T> items = new ArrayList<>();
		// Walks the whole tree depth first, parents before children, and collapses every item in a
		// single call.
		collectItems(getDataProvider().getRoot(), items);
		collapse(items);
	}

	private void collectItems(HierarchyItem parent, List<T> items) {
		for (HierarchyItem child : parent.getChildren()) {
			// Throws ClassCastException if any node in the tree is not of the provider's item
			// type.
			items.add(getDataProvider().getItemType().cast(child));
			collectItems(child, items);
		}
	}

	@Override
	public FilterBar<?> getFilterBar() {
		return captionHelper;
	}

	@Override
	public ItemFilter getItemFilter() {
		return FilterFactory.createItemFilter(this);
	}

	@Override
	public boolean isHighlighted(HierarchyItem item) {
		return false;
	}

	@Override
	public boolean isDisabled(HierarchyItem item) {
		return false;
	}

	@Override
	public boolean isAutoExpand() {
		return false;
	}

	@Override
	public void setDataProvider(DataProvider<T, ?> provider) {
		activeFilter = null;
		super.setDataProvider(provider);
		// With any other provider type, activeFilter stays null and getDataProvider returns null.
		if (provider instanceof TreeDataProvider2) {
			// Both fields share the provider's initial root, so the first updateFilter merges into
			// that tree.
			appliedFilter = activeFilter = getDataProvider().getRoot();
		}
	}

	public void updateFilter(FilterCriteria filter) {
		// With no active criteria, the new tree replaces the root and the current expansion is
		// kept. Otherwise it is merged in place into appliedFilter and the provider is reloaded.
		if (activeFilter == null) {
			setActiveFilter(filter, false);
		} else {
			syncChildren(appliedFilter, FilterFactory.createFilter(filter, this));
			getDataProvider().reload();
		}
	}

	// Merges the new tree into the existing one so that existing item instances are kept
	private void syncChildren(HierarchyItem parent, HierarchyItem newParent) {
		// The parent's own state is copied too, so the root takes the new state while keeping its
		// identity.
		parent.copyStateFrom(newParent);
		// Removal waits until after the loop so the child list is not changed while it is being
		// iterated. Example: old keys A,B and new keys A,C leave A synced, remove B and add C.
		List<HierarchyItem> unmatched = new ArrayList<>();
		for (HierarchyItem child : parent.getChildren()) {
			HierarchyItem match = findMatchingChild(newParent, child);
			if (match != null) {
				child.copyStateFrom(match);
				syncChildren(child, match);
			} else {
				unmatched.add(child);
			}
		}
		for (HierarchyItem child : unmatched) {
			parent.removeChild(child);
		}
		// Children matched above are found again here and skipped; only new ones are added.
		for (HierarchyItem child : newParent.getChildren()) {
			if (findMatchingChild(parent, child) == null) {
				parent.addChild(child);
			}
		}
	}

	/**
	 * Returns the first child of parent with the same runtime class and an equal key. Candidate
	 * keys are compared with equals, so they must be non-null.
	 */
	private T findMatchingChild(HierarchyItem parent, HierarchyItem child) {
		Object key = child.getKey();
		for (HierarchyItem candidate : parent.getChildren()) {
			if (candidate.getClass() == child.getClass() && candidate.getKey().equals(key)) {
				return getDataProvider().getItemType().cast(candidate);
			}
		}
		return null;
	}

	@Override
	public TreeDataProvider2<T> getDataProvider() {
		// Returns null unless the installed provider is a TreeDataProvider2.
		return super.getDataProvider() instanceof TreeDataProvider2 ? (TreeDataProvider2<T>) super.getDataProvider() : null;
	}

	@Nullable
	public FontIcon getIcon(HierarchyItem item) {
		if (item instanceof IconItem) {
			return ((IconItem) item).getIcon();
		}
		return null;
	}

	protected String prefixWithIcon(String s, HierarchyItem item) {
		FontIcon icon = getIcon(item);
		// For s = container + "text" the result is container + icon html + "text". For plain
		// "text" the icon html is prepended.
		String container = "<div class=\"grid-cell-container\">";
		if (icon != null) {
			// Inside the cell's flex container, so the text stays on the icon's line.
			return s.startsWith(container) ? container + icon.getHtml() + s.substring(container.length()) : icon.getHtml() + s;
		}
		return s;
	}

	public void addToLayout(VerticalLayout layout, boolean margin) {
		layout.addComponent(this);
		// The grid takes all spare height, and the filter bar goes underneath it.
		layout.setExpandRatio(this, 1);
		captionHelper.addStyleName("small-margin");
		// Top margin is always on, left and right follow margin, and there is no bottom margin.
		captionHelper.setMargin(new MarginInfo(true, margin, false, margin));
		layout.addComponent(captionHelper);
	}

	public T getItemAt(int rowIndex) {
		// The row index is treated as an item handle and searched through the whole tree, so the
		// result may be null.
		return getDataProvider().findById(rowIndex);
	}

	@Override
	public void clientSideAction(String action, int rowIndex) {
		HierarchyItem item = getItemAt(rowIndex);
		if (item != null) {
			item.onClientAction(action, this);
		}
	}

	protected TreeUtil.SelectionNode createExpansionState() {
		return TreeUtil.matchingTree(this);
	}

	protected void applyExpansionState(TreeUtil.SelectionNode state) {
		TreeUtil.expandMatching(state, this);
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean matches(HierarchyItem item) {
		// TreeUtil calls this through HierarchicalSource. An item matches when it is currently
		// expanded, which is how createExpansionState records expansion.
		return super.isExpanded((T) item);
	}
}
