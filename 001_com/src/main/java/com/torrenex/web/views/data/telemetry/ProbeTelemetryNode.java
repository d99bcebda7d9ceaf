/*
 * Tree node for a probe's telemetry: the label is the probe's text and the telemetry id is the
 * probe main id from Telemetry; createView opens a ProbeTelemetryView, which adds a hot spot
 * action for the probe.
 */
package com.torrenex.web.views.data.telemetry;

import com.torrenex.data.vmdata.Telemetry;
import com.torrenex.web.config.recording.http.ProbeType;
import com.torrenex.web.views.data.DataViewContext;
import com.torrenex.web.views.data.common.DataView;

public class ProbeTelemetryNode extends TelemetryNode2 {

	private ProbeType probe;

	public ProbeTelemetryNode(ProbeType probe) {
		super(probe.toString(), Telemetry.getProbeMainId(probe.getProbeName()));
		this.probe = probe;
	}

	@Override
	public DataView createView(DataViewContext context) throws Exception {
		return new ProbeTelemetryView(toString(), getTelemetryId(), probe, context);
	}

}
