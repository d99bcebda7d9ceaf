/*
 * Chart view for one custom telemetry, loaded from the server for the selected VM by the
 * identifier it was built with; the time range control is hidden.
 */
package com.torrenex.web.views.data.telemetry;

import com.torrenex.data.vmdata.CustomTelemetryNodeIdentifier;
import com.torrenex.data.vmdata.TelemetryData;
import com.torrenex.data.vmdata.TelemetryInterval;
import com.torrenex.web.views.data.DataViewContext;

import java.rmi.RemoteException;

public class CustomTelemetryView extends AbstractTelemetryView {

	public static final String VIEW_ID = "customTelemetry";

	private CustomTelemetryNodeIdentifier identifier;

	public CustomTelemetryView(CustomTelemetryNodeIdentifier identifier, DataViewContext context) {
		super(identifier.getName(), context);
		this.identifier = identifier;
		// init runs here, after identifier is set, because AbstractTelemetryView leaves the call
		// to subclasses.
		init();
	}

	@Override
	protected TelemetryData loadData(TelemetryInterval interval, long time) throws RemoteException {
		return getServerConnection().getCustomTelemetry(getSelectedVm(), identifier, interval, time);
	}

	@Override
	public boolean isTimeRangeVisible() {
		return false;
	}

	@Override
	public String getHistoryTargetId() {
		// The CustomTelemetryNode key with "customTelemetry" in front.
		return VIEW_ID + identifier.getType().name() + identifier.getName();
	}

}
