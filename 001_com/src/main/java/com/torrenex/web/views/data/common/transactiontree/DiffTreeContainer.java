/*
 * An abstract link generator fixed to TransactionTreeItem, which passes that class to its
 * superclass.
 */
package com.torrenex.web.views.data.common.transactiontree;

import com.torrenex.web.views.data.common.treeitems.TransactionTreeItem;

public abstract class DiffTreeContainer extends TransactionTreeLinkGenerator<TransactionTreeItem> {
	public DiffTreeContainer() {
		super(TransactionTreeItem.class);
	}
}
