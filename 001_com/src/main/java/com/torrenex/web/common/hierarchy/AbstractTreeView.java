/*
 * Base for a single-selection Tree of HierarchyItem nodes fed by a TreeDataProvider2 whose root is
 * a FilterCriteria tree. initTree must run first. It installs the provider, forbids deselection,
 * takes captions from NamedTreeNode names and icons from IconItem, and creates the filter bar.
 * Each filter change rebuilds the tree through FilterFactory and swaps the provider root. It
 * either resets view state or records which items were expanded and selected and replays that on
 * the new items.
 */
package com.torrenex.web.common.hierarchy;

import com.zendeno.mbean.NamedTreeNode;
import com.torrenex.web.common.filterbar.FilterApplier;
import com.torrenex.web.common.filterbar.FilterBar;
import com.torrenex.web.common.filterbar.SearchFilterBar;
import com.torrenex.web.common.widgets.TreeUtil;
import com.vaadin.ui.Grid;
import com.vaadin.ui.IconGenerator;
import com.vaadin.ui.ItemCaptionGenerator;
import com.vaadin.ui.Tree;
import com.vaadin.ui.components.grid.SingleSelectionModel;

import java.io.Serializable;
import java.util.Collections;

public abstract class AbstractTreeView<T extends HierarchyItem> extends Tree<T>
		implements TreeUtil.HierarchicalSource<T>, TreeView, FilterApplier {
	/**
	 * Criteria as last set, before FilterFactory applies the filter bar; applyFilter rebuilds from
	 * it.
	 */
	private FilterCriteria activeFilter;
	private FilterBar<?> captionHelper;

	@SuppressWarnings("unchecked")
	protected void initTree() {
		setDataProvider(createDataProvider());
		setSelectionMode(Grid.SelectionMode.SINGLE);
		((SingleSelectionModel<T>) getSelectionModel()).setDeselectAllowed(false);
		// Every item must be a NamedTreeNode, or caption generation throws ClassCastException.
		setItemCaptionGenerator((ItemCaptionGenerator<T> & Serializable) item -> ((NamedTreeNode) item).getName());
		setItemIconGenerator((IconGenerator<T> & Serializable) item -> item instanceof IconItem
				? ((IconItem) item).getIcon()
				: null);
		setSizeFull();
		captionHelper = createCaptionHelper();
	}

	protected abstract TreeDataProvider2<T> createDataProvider();

	@Override
	public TreeDataProvider2<T> getDataProvider() {
		return (TreeDataProvider2<T>) super.getDataProvider();
	}

	protected FilterBar<?> createCaptionHelper() {
		return new SearchFilterBar(this, getCaptionPrefix());
	}

	protected String getCaptionPrefix() {
		return "";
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
	public void applyFilter() {
		setActiveFilter(activeFilter, true);
	}

	public void setActiveFilter(FilterCriteria filter, boolean reset) {
		if (reset) {
			// A reset clears the selection before rebuilding, so no selection carries over.
			getSelectionModel().deselectAll();
		}
		this.activeFilter = filter;
		refreshFilter(FilterFactory.createFilter(filter, this), reset);
	}

	protected void refreshFilter(FilterCriteria filter, boolean reset) {
		// Expansion and selection are captured from the old items before setRoot discards them; on
		// reset both start empty.
		TreeUtil.SelectionNode expansion = reset ? new TreeUtil.SelectionNode(null) : createExpansionState();
		TreeUtil.SelectionNode selection = reset ? new TreeUtil.SelectionNode(null) : createSelectionState();
		getDataProvider().setRoot(filter);
		// Expansion is replayed only while attached, but selection is replayed either way.
		if (isAttached()) {
			applyExpansionState(expansion);
		}
		applySelectionState(selection);
		if (reset && isAttached()) {
			// After a reset, items reached by the visitor are expanded.
			expandMatchingItems();
		}
	}

	protected void expandMatchingItems() {
		getDataProvider().getRoot().findValue(getDataProvider().getItemType(), new HierarchyItem.HierarchyVisitor<T>() {
			@Override
			public Boolean visitBoolean(T item) {
				// Each visited item is expanded, and descent continues only into items that have
				// children.
				expand(Collections.singleton(item));
				return null;
			}

			@Override
			public boolean descend(T item) {
				return item.hasChildren();
			}
		});
	}

	protected TreeUtil.SelectionNode createExpansionState() {
		return TreeUtil.matchingTree(this);
	}

	protected void applyExpansionState(TreeUtil.SelectionNode state) {
		TreeUtil.expandMatching(state, this);
	}

	protected TreeUtil.SelectionNode createSelectionState() {
		return TreeUtil.selectionTree(this);
	}

	protected void applySelectionState(TreeUtil.SelectionNode state) {
		TreeUtil.selectMatching(state, this);
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean matches(HierarchyItem item) {
		// An item matches when it is expanded, which lets TreeUtil record the expansion state.
		return super.isExpanded((T) item);
	}
}
