package com.torrenex.web.views.data.common.transactiontree;

import com.torrenex.web.views.data.common.treeitems.TransactionTreeItem;

/**
 * Fixes the item type to TransactionTreeItem for subclasses.
 */
public abstract class DiffTreeContainer extends AbstractTreeContainer<TransactionTreeItem> {
	public DiffTreeContainer() {
		super(TransactionTreeItem.class);
	}
}
