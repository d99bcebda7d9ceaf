/*
 * Sets up the transaction tree link generator for DiffTreeItem rows and reports isShowTimeLines as
 * false for all of them.
 */
package com.torrenex.web.views.data.common.transactiontree;

import com.torrenex.web.views.data.common.treeitems.DiffTreeItem;

public class TransactionTreeItemContainer extends TransactionTreeLinkGenerator<DiffTreeItem> {

	public TransactionTreeItemContainer() {
		super(DiffTreeItem.class);
	}

	@Override
	protected boolean isShowTimeLines() {
		return false;
	}

}
