package com.torrenex.web.views.data.transactions;

import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionData;
import com.torrenex.data.transactions.TransactionTreeData;
import com.torrenex.data.transactions.TransactionTreeIdentifier;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.data.transactions.TransactionTreeValueType;
import com.torrenex.data.vmdata.TelemetryData;
import com.torrenex.data.vmdata.VM;
import com.torrenex.web.views.data.DataViewContext;
import com.torrenex.web.views.data.common.timeline.AbstractTransactionView;
import com.torrenex.web.views.data.common.transactiontree.TransactionTreeProvider;
import com.torrenex.web.views.data.common.treeitems.TransactionTreeItem;
import com.torrenex.web.views.export.ExportButton;

import java.rmi.RemoteException;

/**
 * Shows the transaction hot spots of the cursor: the transactions that take the most time, each
 * with the cumulated backtraces of its calls.
 */
public class HotSpotsView extends AbstractTransactionView<TransactionTreeData> {

	public static final String TITLE = "Hot Spots";

	/** ID of the tab in the history */
	public static final String HISTORY_TARGET_ID = "hotSpots";

	public HotSpotsView(DataViewContext context) {
		super(TITLE, context);
		postConstruct();
	}

	@Override
	protected TransactionData getTransactionData(TransactionCursor cursor) throws RemoteException {
		return getServerConnection().getTransactionTreeSimple(cursor, false);
	}

	@Override
	protected TransactionTreeProvider<TransactionTreeData> createDataView() {
		return new HotSpotTreeView();
	}

	@Override
	public TelemetryData getTelemetryData(VM vm, long startTime, long endTime, TransactionTreeItem selectedItem,
			TransactionTreeValueType valueType, TransactionTreeInterval interval) throws RemoteException {
		TransactionTreeIdentifier nodeId = selectedItem.getTreeIdentifier();
		if (nodeId == null) {
			return new TelemetryData();
		}
		return getServerConnection().getTransactionTelemetry(vm, startTime, endTime, nodeId, valueType, interval, false);
	}

	@Override
	public ExportButton createExportHandler() {
		return new HotSpotsExportHandler(this);
	}

	@Override
	public String getHistoryTargetId() {
		return HISTORY_TARGET_ID;
	}
}
