/*
 * Dialog listing transactions in other VMs that the selected transaction called remotely. It takes
 * the remote-call cursor from the data and loads the tree through the agent service. The tree is
 * shown with the remote-call column on and the remote-origin and method-sample columns off. Tree
 * nodes with no transaction tree show an empty bar and Long.MIN_VALUE for count and average. The
 * column provider skips one level and lists the children of the filter's children.
 */
package com.torrenex.web.views.data.transactions.remote;

import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionData;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.data.transactions.TransactionTreeData;
import com.torrenex.vaadin.shared.HorizontalBarState;
import com.torrenex.web.common.hierarchy.FilterCriteria;
import com.torrenex.web.common.hierarchy.HierarchyItem;
import com.torrenex.web.views.data.common.transactiontree.TransactionTreeLinkGenerator;
import com.torrenex.web.views.data.common.transactiontree.DiffTreeContainer;
import com.torrenex.web.views.data.common.transactiontree.TransactionTreeProvider;
import com.torrenex.web.views.data.common.treeitems.TransactionTreeItem;
import com.torrenex.web.views.data.common.treeitems.TransactionTreeNode;
import com.torrenex.web.views.data.transactions.TransactionTreeView;
import com.vaadin.ui.TreeGrid;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

public class RemoteCallsView extends RemoteTreeWindow
{

	public RemoteCallsView(TransactionData data, TransactionTree tree, String caption, TreeGrid<?> table)
	{
		super(data, tree, caption, table);
	}

	@Override
	protected TransactionTreeProvider<TransactionTreeData> createDataProvider()
	{
		// Anonymous TransactionTreeView whose nodes handle a missing transaction tree instead of
		// always deferring to the base node.
		return new TransactionTreeView() 
		{
			@Override
			protected TransactionTreeNode createItem(TransactionTree tree)
			{
				return new TransactionTreeNode(tree)
				{
					@Override
					public HorizontalBarState getBarState()
					{
						// With no tree, an empty bar state is returned rather than the base node's
						// bar.
						if (getTransactionTree() == null)
						{
							HorizontalBarState emptyState = new HorizontalBarState();
							emptyState.setEmpty();
							return emptyState;
						}
						return super.getBarState();
					}
					
					@Override
					public long getCount()
					{
						if (getTransactionTree() == null)
						{
							// Long.MIN_VALUE marks a missing count; getAverage below uses the same
							// marker.
							return Long.MIN_VALUE;
						}
						return super.getCount();
					}
					
					@Override
					public long getAverage()
					{
						if (getTransactionTree() == null)
						{
							return Long.MIN_VALUE;
						}
						return super.getAverage();
					}
				};
			}
		};
	}

	@Override
	protected String getTitle()
	{
		return "Remote Calls";
	}

	@Override
	protected String getNote()
	{
		return "Below you see transactions in different VMs that were triggered by the selected transaction."+boundaryNote;
	}

	@Override
	protected TransactionCursor getCursor(TransactionData data, TransactionTree tree)
	{
		return data.getRemoteCallTransactionCursor(tree);
	}

	@Override
	protected TransactionTreeData loadTree(TransactionCursor cursor) throws RemoteException
	{
		// Loads with both flags true, unlike the single-flag simple load in RemoteOriginsView.
		return getService().getTransactionTree(cursor, true, true);
	}

	@Override
	protected TransactionTreeLinkGenerator<TransactionTreeItem> createColumnProvider()
	{

		return new DiffTreeContainer()
		{
			@Override
			protected List<HierarchyItem> getChildItems(FilterCriteria filter)
			{
				// Flattens two levels. For example, filter children A and B with children a1, a2
				// and b1 give [a1, a2, b1]. A and B themselves are left out, and no filter
				// children gives an empty list.
				List<HierarchyItem> allGrandchildren = new ArrayList<>();
				for (HierarchyItem child : filter.getChildren())
				{
					allGrandchildren.addAll(child.getChildren());
				}
				return allGrandchildren;
			}

			@Override
			public boolean isShowRemoteCall()

			{
				// Remote-call links are on, while remote-origin links and method samples are off.
				return true;
			}

			@Override
			public boolean isShowRemoteOrigin()
			{
				return false;
			}

			@Override
			public boolean isShowMethodSamples()
			{
				return false;
			}

		};
	}


}
