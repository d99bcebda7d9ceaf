/*
 * Holds the tree data for transaction views and records the largest count, total-time and
 * average-time bar values among the root's children, which the three getters expose. setRoot
 * computes these maxima from getChildItems before handing the criteria to the superclass, so the
 * getters reflect the latest root only after setRoot runs. Subclasses supply link building and
 * action handling for tree nodes and hotspot rows, and the creation of detail views. The sort
 * order places RecordingItem entries before all other items.
 */
package com.torrenex.web.views.data.common.transactiontree;

import com.torrenex.web.common.containers.StatisticsUtil;
import com.torrenex.web.common.hierarchy.AbstractTreeGridView;
import com.torrenex.web.common.hierarchy.FilterCriteria;
import com.torrenex.web.common.hierarchy.HierarchyItem;
import com.torrenex.web.common.hierarchy.TreeDataProvider2;
import com.torrenex.web.config.recording.http.ProbeType;
import com.torrenex.web.views.data.common.treeitems.ShowTreeItem;
import com.torrenex.web.views.data.common.treeitems.TransactionTreeItem;
import com.torrenex.web.views.data.common.treeitems.TransactionTreeNode;
import com.torrenex.web.views.data.transactions.HotSpotItem;
import com.torrenex.web.views.data.transactions.RecordingItem;
import com.vaadin.ui.Component;

import java.util.List;

public abstract class TransactionTreeContainer<T extends TransactionTreeItem> extends TreeDataProvider2<T> {

	private long maxInvocations;
	private long maxTotalTime;
	private long maxAverageTime;

	protected TransactionTreeContainer(Class<T> type) {
		super(type);
		// The comparator only separates RecordingItem from other items, so any two items of the
		// same kind compare equal.
		setSortOrder(this::compareItems);
	}

	public abstract void appendLinks(StringBuilder sb, TransactionTreeNode item);

	public abstract void handleAction(String action, TransactionTreeNode item, AbstractTreeGridView<?> grid);

	public abstract void appendLinks(StringBuilder sb, HotSpotItem item);

	public abstract void handleAction(String action, HotSpotItem row, AbstractTreeGridView<?> treeGrid);

	public abstract ProbeType createDetails(Component component, ShowTreeItem item);

	@Override
	public void setRoot(FilterCriteria parameters) {
		// Subclasses can override getChildItems to measure a different list than the criteria's
		// own children.
		List<HierarchyItem> list = getChildItems(parameters);
		maxInvocations = StatisticsUtil.maxLongOfType(list, TransactionTreeItem.class, TransactionTreeItem::getCountBarValue);
		maxTotalTime = StatisticsUtil.maxLongOfType(list, TransactionTreeItem.class, TransactionTreeItem::getTimeBarValue);
		maxAverageTime = StatisticsUtil.maxLongOfType(list, TransactionTreeItem.class, TransactionTreeItem::getAverageBarValue);
		super.setRoot(parameters);
	}

	protected List<HierarchyItem> getChildItems(FilterCriteria parameters) {
		return parameters.getChildren();
	}

	public long getMaxAverageTime() {
		return maxAverageTime;
	}

	public long getMaxTotalTime() {
		return maxTotalTime;
	}

	public long getMaxInvocations() {
		return maxInvocations;
	}

	/**
	 * A RecordingItem against a plain item gives itemSortRank(plain) = -1, so the recording sorts
	 * first; with the arguments swapped, -1 * -1 = 1 keeps that order consistent.
	 */
	private int compareItems(TransactionTreeItem o1, TransactionTreeItem o2) {
		if (o1 instanceof RecordingItem) {
			return itemSortRank(o2);
		} else if (o2 instanceof RecordingItem) {
			return -1 * itemSortRank(o1);
		}
		return 0;
	}

	private int itemSortRank(TransactionTreeItem item) {
		return item instanceof RecordingItem ? 0 : -1;
	}

}
