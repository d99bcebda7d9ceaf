/*
 * Shows the difference between two data sets of type D as a tree grid. showDifference has the
 * provider build a tree from each input. computeDiff then walks both trees level by level, matches
 * children by key and adds one DiffTreeItem per child to a fresh root, which becomes the active
 * filter. The columns show each item's diff bars and signed deltas, and the bar columns sort by
 * the raw numbers behind them.
 */
package com.torrenex.web.views.data.common.transactiontree;

import com.google.common.collect.Maps;
import com.torrenex.vaadin.DiffBarRenderer;
import com.torrenex.vaadin.shared.DiffBarState;
import com.torrenex.web.common.containers.ValueConverters;
import com.torrenex.web.common.hierarchy.FilterCriteria;
import com.torrenex.web.common.hierarchy.HierarchyItem;
import com.torrenex.web.views.data.common.treeitems.DiffTreeItem;
import com.torrenex.web.views.data.common.treeitems.TransactionTreeItem;
import com.vaadin.data.ValueProvider;
import com.vaadin.server.SerializableComparator;
import com.vaadin.ui.Grid;

import java.io.Serializable;
import java.util.Map;

public class ComparisonTreeGrid<D> extends TransactionTreeGrid<DiffTreeItem, D> {
	public ComparisonTreeGrid(final TransactionTreeProvider<D> treeData) {
		super(treeData, new TransactionTreeItemContainer());
	}
	
	/**
	 * The time columns and the name column come first; each later bar column is followed by its
	 * signed delta column.
	 */
	@Override
	protected void initColumns() {
		createTimeColumns();
		configureNameColumn();
		addColumn((ValueProvider<DiffTreeItem, Long> & Serializable)DiffTreeItem::getTimeDelta, (ValueProvider<Long, String> & Serializable)ValueConverters::formatAbbrev).setCaption("Tot. Time Diff.").setWidth(100);
		// Sorting compares the numeric getCount values, not the rendered DiffBarState.
		addColumn((ValueProvider<DiffTreeItem, DiffBarState> & Serializable)DiffTreeItem::getCountDiffBar, new DiffBarRenderer()).setCaption("Invocations").setComparator((SerializableComparator<DiffTreeItem> & Serializable)
							(transaction1, transaction2) -> Long.compare(transaction1.getCount(), transaction2.getCount())).setWidth(150);
		addColumn((ValueProvider<DiffTreeItem, Long> & Serializable)DiffTreeItem::getCountDelta, (ValueProvider<Long, String> & Serializable)ValueConverters::formatFull).setCaption("Inv. Diff.").setWidth(100);
		addColumn((ValueProvider<DiffTreeItem, DiffBarState> & Serializable)DiffTreeItem::getAverageDiffBar, new DiffBarRenderer()).setCaption("Avg. Time").setComparator((SerializableComparator<DiffTreeItem> & Serializable)
			(transaction1, transaction2) -> Long.compare(transaction1.getAverage(), transaction2.getAverage())).setWidth(150);
		addColumn((ValueProvider<DiffTreeItem, Long> & Serializable)DiffTreeItem::getAverageDelta, (ValueProvider<Long, String> & Serializable)ValueConverters::formatAbbrev).setCaption("Avg. Time Diff.").setWidth(100);
	}

	/**
	 * Replaces the base total-time column with a diff bar that sorts by getTime.
	 */
	@Override
	protected Grid.Column<DiffTreeItem, ?> createTimeColumn() {
		return addColumn((ValueProvider<DiffTreeItem, DiffBarState> & Serializable)DiffTreeItem::getTimeDiffBar, new DiffBarRenderer()).setCaption("Total Time")
				.setComparator((SerializableComparator<DiffTreeItem> & Serializable)
				(transaction1, transaction2) -> Long.compare(transaction1.getTime(), transaction2.getTime())).setWidth(150); 
	}
	
	public void showDifference(final D tree1, final D tree2) {
		setActiveFilter(createDiffTree(tree1, tree2), false);
	}
	
	/**
	 * Both input trees are built against this grid's data provider. The result root starts empty
	 * and is filled by computeDiff.
	 */
	private FilterCriteria createDiffTree(final D tree1, final D tree2) {
		final FilterCriteria treeItem1 = getProvider().createTree(tree1, getDataProvider());
		final FilterCriteria treeItem2 = getProvider().createTree(tree2, getDataProvider());
		
		final FilterCriteria result = new FilterCriteria(getDataProvider());
		
		computeDiff(result, treeItem1, treeItem2);
		return result;
	}

	/**
	 * Adds under item one DiffTreeItem for each child of tree1 and for each unmatched child of
	 * tree2, with deltas taken as tree1 minus tree2. Only matched pairs are recursed into, so
	 * children of unmatched items are not added.
	 */
	private void computeDiff(final HierarchyItem item, final HierarchyItem tree1, final HierarchyItem tree2) {
		// Children of tree2 with a null key are not indexed, and when keys repeat the last child
		// wins.
		final Map<Object, TransactionTreeItem> tree2keys = indexByKey(tree2);
		for (HierarchyItem child: tree1) {
			TransactionTreeItem transaction1 = (TransactionTreeItem)child;
			// This uses remove rather than get, so tree2keys ends up holding only the children
			// absent from tree1; a null key in tree1 finds nothing here.
			TransactionTreeItem transaction2 = tree2keys.remove(transaction1.getKey());
			final long time;
			final long count;
			final long average;
			// Present only in tree1: the delta equals tree1's own values, as if tree2 held zero.
			if (transaction2 == null) {
				time = transaction1.getTime();
				count = transaction1.getCount();
				average = transaction1.getAverage();
				createDiffItem(item, transaction1, transaction1.getTime(), transaction1.getCount(), time, count, average);
			} else {
				// Example: times of 500 and 300 give a delta of 200, and counts of 3 and 5 give
				// -2.
				time = transaction1.getTime() - transaction2.getTime();
				count = transaction1.getCount() - transaction2.getCount();
				average = transaction1.getAverage() - transaction2.getAverage();
				final DiffTreeItem resultTreeItem = createDiffItem(item, transaction1, transaction1.getTime(), transaction1.getCount(), time, count, average);
				computeDiff(resultTreeItem, transaction1, transaction2);
			}
		}
		// items present only in the second tree are added with negated values
		for (TransactionTreeItem transaction2: tree2keys.values()) {
			// Info time and count are 0, so a tree2-only child with count 4 gets a count delta of
			// -4.
			createDiffItem(item, transaction2, 0, 0, -transaction2.getTime(), -transaction2.getCount(), -transaction2.getAverage());
		}
	}

	/**
	 * Attaches the new item under item and returns it so the caller can recurse into it.
	 */
	private DiffTreeItem createDiffItem(final HierarchyItem item, final TransactionTreeItem transaction, final long infoTime, final long infoCount, final long time, final long count, final long average) {
		DiffTreeItem resultTreeItem = new DiffTreeItem(transaction, infoTime, infoCount, time, count, average);
		item.addChild(resultTreeItem);
		return resultTreeItem;
	}

	private Map<Object, TransactionTreeItem> indexByKey(HierarchyItem tree) {
		final Map<Object, TransactionTreeItem> keys = Maps.newHashMapWithExpectedSize(tree.childCount());
		for (HierarchyItem child: tree) {
			final TransactionTreeItem transaction = (TransactionTreeItem)child;
			Object key = transaction.getKey();
			if (key != null) {
				keys.put(key, transaction);
			}
		}
		return keys;
	}
}
