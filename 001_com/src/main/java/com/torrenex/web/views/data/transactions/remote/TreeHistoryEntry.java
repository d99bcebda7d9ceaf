/*
 * Immutable snapshot of one drill-down level in RemoteTreeWindow: the data and tree the level was
 * loaded from, the tree data loaded for them, and the container showing it. An entry is pushed
 * before each drill and read back when going back.
 */
package com.torrenex.web.views.data.transactions.remote;

import com.torrenex.data.transactions.TransactionData;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.data.transactions.TransactionTreeData;
import com.torrenex.web.views.data.common.transactiontree.SplitTransactionTreeHandler;

public class TreeHistoryEntry
{
	private final TransactionData data;
	private final TransactionTree tree;
	private final TransactionTreeData treeData;
	/**
	 * Holds the same container instance, so restoring a level reuses its displayed state instead
	 * of rebuilding it.
	 */
	private final SplitTransactionTreeHandler<TransactionTreeData> container;

	public TreeHistoryEntry(TransactionData data, TransactionTree tree, TransactionTreeData treeData, SplitTransactionTreeHandler<TransactionTreeData> table)
	{
		this.data = data;
		this.tree = tree;
		this.treeData = treeData;
		this.container = table;
	}

	public TransactionData getData()
	{
		return data;
	}

	public TransactionTree getTree()
	{
		return tree;
	}

	public TransactionTreeData getTreeData()
	{
		return treeData;
	}

	public SplitTransactionTreeHandler<TransactionTreeData> getContainer()
	{
		return container;
	}
	

}
