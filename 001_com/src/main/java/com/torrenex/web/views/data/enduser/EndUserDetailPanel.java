/*
 * Chart panel that plots one end-user transaction over time: selectItem records the tree item and
 * value type, and fetchTelemetry hands that choice, the VM and the time range to the host view.
 */
package com.torrenex.web.views.data.enduser;

import com.torrenex.data.transactions.EndUserValueType;
import com.torrenex.data.vmdata.TelemetryData;
import com.torrenex.data.vmdata.VM;
import com.torrenex.web.views.data.common.transaction.TransactionIntervalChart;

import java.rmi.RemoteException;

public class EndUserDetailPanel extends TransactionIntervalChart<EndUserView> {
	
	private EndUserTreeItem selectedItem;
	private EndUserValueType selectedType;
	
	public EndUserDetailPanel(EndUserView view) {
		super(view);
	}
	
	@Override
	protected TelemetryData fetchTelemetry(VM vm, long fromTimestamp, long toTimestamp) throws RemoteException {
		return getHost().fetchTelemetry(vm, fromTimestamp, toTimestamp, selectedItem, selectedType, getInterval().getTransactionTreeTimeLineInterval());
	}

	/**
	 * Both fields start null, so fetches rely on this having run first.
	 */
	public void selectItem(EndUserTreeItem item, EndUserValueType type) {
		selectedItem = item;
		selectedType = type;
		showMessage(item.getName());
	}

}
