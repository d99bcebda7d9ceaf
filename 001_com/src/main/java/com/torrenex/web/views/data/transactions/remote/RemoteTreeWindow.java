/*
 * Base dialog that loads a transaction tree for the selected transaction from the remote agent
 * service and lets the user drill into trees and come back. Subclasses choose the cursor, the load
 * call, the data provider and the columns. Drilling pushes the current data, tree, loaded tree
 * data and container onto a stack, makes the loaded tree data the new data, and reloads. Going
 * back pops the stack and redisplays the saved container without reloading. Dismissing the dialog
 * returns focus to the grid it came from.
 */
package com.torrenex.web.views.data.transactions.remote;

import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionData;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.data.transactions.TransactionTreeData;
import com.torrenex.remote.api.AgentService;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.application.events.ClientActionHandler;
import com.torrenex.web.common.UiUtils;
import com.torrenex.web.common.dialog.ButtonBar;
import com.torrenex.web.common.dialog.ButtonDialog;
import com.torrenex.web.common.dialog.DialogHeader;
import com.torrenex.web.common.widgets.AttachingContainer;
import com.torrenex.web.common.widgets.WarningLabel;
import com.torrenex.web.config.recording.http.ProbeType;
import com.torrenex.web.views.data.common.transactiontree.TransactionTreeLinkGenerator;
import com.torrenex.web.views.data.common.transactiontree.SplitTransactionTreeHandler;
import com.torrenex.web.views.data.common.transactiontree.TransactionTreeProvider;
import com.torrenex.web.views.data.common.treeitems.ShowTreeItem;
import com.torrenex.web.views.data.common.treeitems.TransactionTreeItem;
import com.torrenex.web.views.data.common.transactiontree.treeitems.TransactionTreeListener;
import com.vaadin.ui.Button;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TreeGrid;
import com.vaadin.ui.VerticalLayout;

import java.rmi.RemoteException;
import java.util.Stack;

public abstract class RemoteTreeWindow extends ButtonDialog implements ClientActionHandler, TransactionTreeListener
{

	/**
	 * Appended by subclasses to the end of their header note.
	 */
	protected static final String boundaryNote = " Transactions close to the boundaries of the selected period may not be included.";

	private AttachingContainer contentPanel;
	private SplitTransactionTreeHandler<TransactionTreeData> treeContainer;

	private TransactionData data;
	private TransactionTree tree;
	private String caption;
	private TreeGrid<?> grid;
	private TransactionTreeData treeData;
	private Button backButton;

	/**
	 * The back button is visible exactly while this stack is non-empty. drillInto shows it after a
	 * push, and goBack hides it once the stack is empty.
	 */
	private Stack<TreeHistoryEntry> history = new Stack<>();
	
	protected RemoteTreeWindow(TransactionData data, TransactionTree tree, String caption, TreeGrid<?> grid)
	{
		this.data = data;
		this.tree = tree;
		this.caption = caption;
		this.grid = grid;
		initWindow();
	}

	protected abstract TransactionTreeProvider<TransactionTreeData> createDataProvider();

	
	protected abstract TransactionTreeLinkGenerator<TransactionTreeItem> createColumnProvider();

	protected abstract String getNote();

	protected abstract TransactionCursor getCursor(TransactionData data, TransactionTree tree);

	protected abstract TransactionTreeData loadTree(TransactionCursor cursor) throws RemoteException;

	@Override
	protected DialogHeader getHeader()
	{
		return new DialogHeader("remote.svg", "View "+getTitle(), getNote());
	}

	@Override
	protected void configureButtons(ButtonBar bar)
	{
		super.configureButtons(bar);
		bar.setCancelVisible(false);
	}

	@Override
	protected void buildContent(VerticalLayout content)
	{
		content.setHeightFull();
		content.setSpacing(true);
		contentPanel = new AttachingContainer();
		// contentPanel has to exist first, because refreshTree puts the new container into it.
		refreshTree();
		if (caption != null)
		{
			content.addComponent(new WarningLabel(caption));
		}
		// Hidden until the first drill-down puts an entry on the history stack.
		backButton = new Button("Back In History", event -> goBack());
		backButton.setVisible(false);
		content.addComponent(backButton);
		content.addComponent(contentPanel);
		content.setExpandRatio(contentPanel, 1);
	}

	private void refreshTree()
	{
		// Each refresh builds a new provider and a new column provider, so each history level
		// keeps its own container.
		treeContainer = new SplitTransactionTreeHandler<>(createDataProvider(), createColumnProvider());
		
		treeContainer.setHeightFull();
		contentPanel.setContent(treeContainer);
		// The cursor comes from the current data and tree. After a drill these are the previous
		// tree data and the clicked tree.
		TransactionCursor cursor = getCursor(data, tree);
		try
		{
			treeData = loadTree(cursor);
			treeContainer.add(treeData);
		}
		catch (RemoteException e1)
		{
			// On failure treeData keeps its previous value and the new container stays empty.
			TorrenexApplication.showConnectionError(e1);
		}
	}

	protected AgentService getService()
	{
		return getApp().getRemoteService();
	}

	@Override
	protected String getDefaultWidth()
	{
		return UiUtils.getResponsiveWidth(80);
	}

	@Override
	protected String getDefaultHeight()
	{
		return UiUtils.getResponsiveHeight(80);
	}

	@Override
	public void onTreeAdded(TransactionTree tree)
	{
		// Adding and changing a tree both drill into it.
		drillInto(tree);
	}

	@Override
	public void onTreeChanged(TransactionTree tree)
	{
		drillInto(tree);
	}

	@Override
	public void onTreeRemoved(TransactionTree tree)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public ProbeType showDetails(ShowTreeItem item)
	{
		return null;
	}
	
	private void drillInto(TransactionTree newTree)
	{
		// The push must come before the fields are overwritten. For example, at data D0, tree T0,
		// tree data R0 and container C0, drilling into T1 pushes (D0, T0, R0, C0), then sets data
		// to R0 and tree to T1 and loads R1.
		history.push(new TreeHistoryEntry(data, tree, treeData, treeContainer));
		data = treeData;
		tree = newTree;
		refreshTree();
		backButton.setVisible(true);
		// Checks the newly loaded level for an empty root.
		checkEmpty();
	}

	@Override
	public void open()
	{
		super.open();
		// Checks the initial tree once the dialog has opened.
		checkEmpty();
	}

	@Override
	public void clientSideAction(String action, int rownumber)
	{
		// Client actions go to whichever container is current, including one restored by goBack.
		treeContainer.clientSideAction(action, rownumber);
	}

	private void checkEmpty()
	{
		// Only warns; the empty tree is still shown.
		if (!treeContainer.getDataProvider().getRoot().hasChildren())
		{
			Notification.show("No Transactions Found", "The remote VM is monitored by torrenex, but no transactions have been recorded for this remote call.", Notification.Type.WARNING_MESSAGE);
		}
	}
	
	private void goBack()
	{
		// Popping an empty Stack throws, so this relies on the back button being visible only
		// while history is non-empty.
		TreeHistoryEntry oldEntry = history.pop();
		data = oldEntry.getData();
		tree = oldEntry.getTree();
		treeData = oldEntry.getTreeData();
		treeContainer = oldEntry.getContainer();
		// Redisplays the saved container as it was, without calling loadTree again.
		contentPanel.setContent(treeContainer);
		if (history.size() == 0)
		{
			backButton.setVisible(false);
		}
	}
	
	@Override
	public void dismiss()
	{
		super.dismiss();
		// Returns keyboard focus to the grid that the dialog was opened from.
		grid.focus();
	}

	}
