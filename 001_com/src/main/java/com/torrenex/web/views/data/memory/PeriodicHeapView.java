/*
 * Charts periodic heap telemetry over time for one class chosen in the memory grid. selectEntry
 * stores the heap entry and value type and has to run before fetchTelemetry, which passes them
 * with the host's current aggregation level to the telemetry service. When no timestamps come
 * back, a warning is shown and the data counts as unavailable.
 */
package com.torrenex.web.views.data.memory;

import com.torrenex.data.snapshot.heap.HeapEntry;
import com.torrenex.data.snapshot.heap.HeapValueType;
import com.torrenex.data.vmdata.TelemetryData;
import com.torrenex.data.vmdata.VM;
import com.torrenex.web.views.data.common.snapshot.AbstractSnapshotView;
import com.vaadin.ui.Notification;

import java.rmi.RemoteException;

public class PeriodicHeapView extends AbstractSnapshotView<MemoryView> {

	private HeapEntry entry;

	private HeapValueType valueType;

	public PeriodicHeapView(MemoryView host) {
		super(host);
	}

	@Override
	protected TelemetryData fetchTelemetry(VM vm, long startTime, long endTime) throws RemoteException {
		return getTelemetryService().getHeapTelemetry(vm, startTime, endTime, entry.getClassName(),
				getHost().getHeapViewType(), valueType);
	}

	protected void selectEntry(HeapEntry entry, HeapValueType valueType) {
		this.entry = entry;
		this.valueType = valueType;

		showMessage(entry.getClassName());
	}

	@Override
	protected String getHelpText() {
		return super.getHelpText() + ", only periodic snapshots are shown";
	}

	@Override
	protected boolean computeAvailability(TelemetryData data) {
		// An empty result is handled here; every other check is left to the base class.
		if (data.getTimestamps().length == 0) {
			Notification.show("No periodic heap snapshots have been recorded so far",
					Notification.Type.WARNING_MESSAGE);
			return false;
		}
		return super.computeAvailability(data);
	}
}
