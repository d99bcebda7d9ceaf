package com.torrenex.web.views.data.common.transactiontree.treeitems;

import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.web.config.recording.http.ProbeType;
import com.torrenex.web.views.data.common.treeitems.ShowTreeItem;

/**
 * The component around a transaction tree grid that answers its row links: the remote call
 * (added), the remote origin (changed) and the method samples (removed) of a tree node, and the
 * details of a payload row.
 */
public interface TransactionTreeListener {

	void onTreeAdded(TransactionTree tree);

	void onTreeChanged(TransactionTree tree);

	void onTreeRemoved(TransactionTree tree);

	ProbeType showDetails(ShowTreeItem item);
}
