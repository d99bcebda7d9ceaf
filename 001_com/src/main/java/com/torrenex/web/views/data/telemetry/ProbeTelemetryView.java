/*
 * Telemetry chart for a probe whose point context menu starts with an action that shows the
 * probe's hot spots for the clicked date, the data interval and the selected tree node.
 */
package com.torrenex.web.views.data.telemetry;

import com.torrenex.util.TimeSlot.Interval2;
import com.torrenex.web.config.recording.http.ProbeType;
import com.torrenex.web.views.data.DataViewContext;
import com.torrenex.web.views.data.common.telemetry.TelemetryAction;

import java.util.Date;
import java.util.List;

public class ProbeTelemetryView extends TelemetryView {

	private ProbeType probe;

	public ProbeTelemetryView(String title, String telemetryId, ProbeType probe, DataViewContext context) {
		super(title, telemetryId, context);
		this.probe = probe;
		init();
	}

	@Override
	protected boolean shouldInit() {
		// Turns off init in the TelemetryView constructor, so init runs in this constructor only
		// after probe is assigned.
		return false;
	}

	@Override
	protected void addMenuItems(List<TelemetryAction> items) {
		TelemetryAction hotspots = new TelemetryAction() {

			@Override
			public void handle(Date date, Interval2 interval) {
				findViewPanel().showHotSpots(probe, date, interval, getRootNode());
			}

			@Override
			public String toString() {
				return "Show " + probe.toString() + " hot spots";
			}

		};
		items.add(hotspots);
		// This null entry sits between the hot spot action and the inherited actions and produces
		// no item in onPointClick.
		items.add(null);
		super.addMenuItems(items);
	}

}
