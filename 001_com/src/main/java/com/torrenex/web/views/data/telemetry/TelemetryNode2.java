/*
 * Tree node for a built-in telemetry id, keyed "telemetry" plus the id, which is also the history
 * id TelemetryView builds; createView opens a TelemetryView titled with the node's text.
 */
package com.torrenex.web.views.data.telemetry;

import com.torrenex.web.views.data.DataViewContext;
import com.torrenex.web.views.data.ViewNode;
import com.torrenex.web.views.data.common.DataView;

public class TelemetryNode2 extends ViewNode {

	private String telemetryId;

	public TelemetryNode2(String name, String telemetryId) {
		super(TelemetryView.class, "telemetry" + telemetryId, name);
		this.telemetryId = telemetryId;
	}

	public String getTelemetryId() {
		return telemetryId;
	}

	@Override
	public DataView createView(DataViewContext context) throws Exception {
		return new TelemetryView(toString(), telemetryId, context);
	}

}
