/*
 * Top-level view for end-user monitoring. fetchData loads end-user data for a cursor and pushes it
 * into the navigation bar, the tree grid and the content panel, all of which postConstruct
 * creates. Choosing a time line in a tree row calls showTimeLine, which selects the item on the
 * detail chart and opens it. The chart then calls back into fetchTelemetry, which queries the
 * server by transaction name.
 */
package com.torrenex.web.views.data.enduser;

import com.torrenex.data.transactions.EndUserData;
import com.torrenex.data.transactions.EndUserValueType;
import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionDataType;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.data.vmdata.TelemetryData;
import com.torrenex.data.vmdata.VM;
import com.torrenex.web.application.events.ClientActionHandler;
import com.torrenex.web.common.hierarchy.ContentPanel;
import com.torrenex.web.views.data.DataViewContext;
import com.torrenex.web.views.data.common.transaction.TransactionDetailView;
import com.torrenex.web.views.data.common.transaction.TransactionIntervalChart;
import com.torrenex.web.views.data.common.transaction.TransactionNavigationBar;
import com.torrenex.web.views.export.ExportButton;
import com.vaadin.ui.Component;

import java.rmi.RemoteException;

public class EndUserView extends TransactionDetailView implements ClientActionHandler {

	public static final String TITLE = "End User Monitoring";
	public static final String TARGET_ID = "endUser";

	private ContentPanel<EndUserTreeGrid> contentPanel;
	private EndUserTreeGrid treeGrid;
	/**
	 * Package-private so EndUserExportHandler can export the last loaded data.
	 */
	EndUserData endUserData;

	public EndUserView(DataViewContext viewContext) {
		super(TITLE, viewContext);
		postConstruct();
	}

	@Override
	protected void postConstruct() {
		super.postConstruct();
		// Time-line actions are offered only while the selected interval has a minimum time-line
		// interval.
		treeGrid = new EndUserTreeGrid() {
			@Override
			public boolean isTimeLineAvailable() {
				return getNavigationBar().getSelectedInterval().getMinimumTimeLineInterval() != null;
			}
		};
		contentPanel = ContentPanel.create(treeGrid);
	}

	@Override
	protected boolean fetchData(TransactionCursor cursor) throws RemoteException {
		// Data is loaded only when the cursor is usable; otherwise the detail panel is hidden and
		// false is returned without touching the grid.
		if (cursor.getAvailability().isUsable()) {
			endUserData = getServerConnection().getEndUserData(cursor);
			getNavigationBar().setPooledVmIds(endUserData.getContainedVmIds());
			treeGrid.setEndUserData(endUserData);
			contentPanel.setLabelText(buildInfoText(endUserData));
			getContainer().setContent(contentPanel);
			return true;
		}
		hideDetailPanel();
		return false;
	}

	@Override
	protected TransactionNavigationBar createNavigationBar() {
		return new EndUserNavigationBar(this);
	}

	@Override
	protected TransactionDataType getTransactionDataType() {
		return TransactionDataType.END_USER;
	}

	protected EndUserDetailPanel newDetailContent() {
		return new EndUserDetailPanel(this);
	}

	/**
	 * The cast holds because the chart is built by newDetailContent.
	 */
	protected EndUserDetailPanel getDetailContent() {
		return (EndUserDetailPanel) super.getIntervalChart();
	}

	public void showTimeLine(EndUserTreeItem item, EndUserValueType valueType) {
		getDetailContent().selectItem(item, valueType);
		showDetailPanel();
	}

	public TelemetryData fetchTelemetry(VM vm, long fromTimestamp, long toTimestamp, EndUserTreeItem item, EndUserValueType valueType, TransactionTreeInterval minimumTimeLineInterval) throws RemoteException {
		// Items are identified to the server by transaction name.
		return getServerConnection().getEndUserTelemetry(vm, fromTimestamp, toTimestamp, item.getTransaction().getName(), valueType, minimumTimeLineInterval);
	}

	@Override
	public void clientSideAction(String action, int instanceId) {
		// Forwarded unchanged to the tree grid.
		treeGrid.clientSideAction(action, instanceId);
	}

	@Override
	public ExportButton createExportHandler() {
		return new EndUserExportHandler(this);
	}

	@Override
	public String getHistoryTargetId() {
		return TARGET_ID;
	}

	/**
	 * The interval chart and the detail panel are the same EndUserDetailPanel here.
	 */
	@Override
	protected TransactionIntervalChart getIntervalChart() {
		return getDetailContent();
	}

	@Override
	protected TransactionIntervalChart createIntervalChart() {
		return newDetailContent();
	}

	@Override
	protected Component getDetailPanel() {
		return getDetailContent();
	}

	/**
	 * Each call builds a new panel through newDetailContent.
	 */
	@Override
	protected Component createDetailPanel() {
		return newDetailContent();
	}
}
