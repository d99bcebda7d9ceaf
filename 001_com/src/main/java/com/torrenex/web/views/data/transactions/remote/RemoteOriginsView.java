/*
 * Dialog listing the remote origins that triggered the selected transaction. It takes the origin
 * cursor from the data and loads the tree with the simple service call. A HotSpotTreeView serves
 * as the data provider, so opening a node shows back traces in the same VM. The column provider
 * shows remote-origin links only.
 */
package com.torrenex.web.views.data.transactions.remote;

import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionData;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.data.transactions.TransactionTreeData;
import com.torrenex.web.views.data.common.transactiontree.TransactionTreeLinkGenerator;
import com.torrenex.web.views.data.common.transactiontree.DiffTreeContainer;
import com.torrenex.web.views.data.common.transactiontree.TransactionTreeProvider;
import com.torrenex.web.views.data.common.treeitems.TransactionTreeItem;
import com.torrenex.web.views.data.transactions.HotSpotTreeView;
import com.vaadin.ui.TreeGrid;

import java.rmi.RemoteException;

public class RemoteOriginsView extends RemoteTreeWindow
{

	public RemoteOriginsView(TransactionData data, TransactionTree tree, String caption, TreeGrid<?> table)
	{
		super(data, tree, caption, table);
	}

	@Override
	protected TransactionTreeProvider<TransactionTreeData> createDataProvider()
	{
		// A plain HotSpotTreeView with no node overrides, unlike the placeholder-aware provider in
		// RemoteCallsView.
		return new HotSpotTreeView();
	}

	@Override
	protected String getTitle()
	{
		return "Remote Origins";
	}

	@Override
	protected String getNote()
	{
		return "Below you see a list of remote origins that triggered the selected transaction. When you open the tree, you see further back traces in the same VM."+boundaryNote;
	}

	@Override
	protected TransactionCursor getCursor(TransactionData data, TransactionTree tree)
	{
		return data.getOriginTransactionCursor(tree);
	}

	@Override
	protected TransactionTreeData loadTree(TransactionCursor cursor) throws RemoteException
	{
		// Uses the simple tree load with a single true flag.
		return getService().getTransactionTreeSimple(cursor, true);
	}

	@Override
	protected TransactionTreeLinkGenerator<TransactionTreeItem> createColumnProvider()
	{
		// Keeps the default getChildItems, so no levels are skipped, unlike RemoteCallsView. Only
		// remote-origin links are shown.
		return new DiffTreeContainer()
		{

			@Override
			public boolean isShowRemoteCall()
			{
				return false;
			}

			@Override
			public boolean isShowRemoteOrigin()
			{
				return true;
			}

			@Override
			public boolean isShowMethodSamples()
			{
				return false;
			}
		};
	}

}
