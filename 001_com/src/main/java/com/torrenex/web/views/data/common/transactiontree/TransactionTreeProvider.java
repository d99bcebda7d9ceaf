/*
 * Builds FilterCriteria trees from data of type D. createTree makes an empty root bound to the
 * given data provider and has the subclass's buildItems fill it. addChildren copies a
 * TransactionTree hierarchy depth first, wrapping each node through createItem and calling
 * onItemCreated once the item is attached to its parent.
 */
package com.torrenex.web.views.data.common.transactiontree;

import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.web.common.hierarchy.FilterCriteria;
import com.torrenex.web.common.hierarchy.HierarchyItem;
import com.torrenex.web.common.hierarchy.TreeDataProvider2;
import com.torrenex.web.views.data.common.treeitems.TransactionTreeItem;
import com.torrenex.web.views.data.common.treeitems.TransactionTreeNode;
import com.vaadin.server.FontIcon;

public abstract class TransactionTreeProvider<D> {
	public interface Transformer2 {
		FilterCriteria transform(FilterCriteria tree);
	}
	
	public abstract String getName();
	
	public abstract String getLabel();
	
	protected abstract void buildItems(FilterCriteria tree, D transactions);
	
	/**
	 * The default of null means no transformer; subclasses may override it.
	 */
	public Transformer2 getTransformer() {
		return null;
	}
	
	public FontIcon getIcon() {
		return null;
	}

	public FilterCriteria createTree(D data, TreeDataProvider2<? extends TransactionTreeItem> treeData) {
		final FilterCriteria result = new FilterCriteria(treeData);
		buildItems(result, data);
		return result;
	}
	
	protected void addChildren(TransactionTree parentTree, HierarchyItem parentItem) {
		for (TransactionTree childTree: parentTree.<TransactionTree>children()) {
			final TransactionTreeNode childItem = createItem(childTree);
			parentItem.addChild(childItem);
			onItemCreated(childTree, childItem);
			// Recursion happens only for nodes that have children, so leaves end the descent.
			if (childTree.getChildCount() > 0) {
				addChildren(childTree, childItem);
			}
		}
	}

	protected TransactionTreeNode createItem(final TransactionTree transactionTree) {
		return new TransactionTreeNode(transactionTree);
	}

	/**
	 * A hook with an empty default, called after addChild and before the node's own children are
	 * added.
	 */
	public void onItemCreated(final TransactionTree tree, final TransactionTreeItem transaction) {
	}
}
