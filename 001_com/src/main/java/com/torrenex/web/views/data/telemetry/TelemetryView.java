/*
 * Chart view for one telemetry id, loaded from the server for the selected VM; the time range
 * control is shown only for the transactions telemetry.
 */
package com.torrenex.web.views.data.telemetry;

import com.torrenex.data.vmdata.Telemetry;
import com.torrenex.data.vmdata.TelemetryData;
import com.torrenex.data.vmdata.TelemetryInterval;
import com.torrenex.web.views.data.DataViewContext;

import java.rmi.RemoteException;

public class TelemetryView extends AbstractTelemetryView {

	public static final String VIEW_ID = "telemetry";

	private String telemetryId;

	public TelemetryView(String title, String telemetryId, DataViewContext context) {
		super(title, context);
		this.telemetryId = telemetryId;
		// Subclasses that need their own fields set before init return false from shouldInit and
		// call init themselves.
		if (shouldInit()) {
			init();
		}
	}

	/** Indicates whether {@link #init()} needs to be called in constructor. */
	protected boolean shouldInit() {
		return true;
	}

	@Override
	protected TelemetryData loadData(TelemetryInterval interval, long time) throws RemoteException {
		return getServerConnection().getTelemetry(getSelectedVm(), telemetryId, interval, time);
	}

	@Override
	public boolean isTimeRangeVisible() {
		return Telemetry.isTransactionsTelemetry(telemetryId);
	}

	@Override
	public String getHistoryTargetId() {
		// The same string as the TelemetryNode2 key for this id.
		return VIEW_ID + telemetryId;
	}

}
