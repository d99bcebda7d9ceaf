/*
 * Writes one object per alert, in the order sorted() returns, holding its category as severity,
 * its formatted time, its description and the display path of a related VM.
 */
package com.torrenex.report;

import com.torrenex.data.dashboard.Alert;
import com.torrenex.data.vmdata.VM;
import com.torrenex.report.export.base.ExportSource;

import java.io.IOException;
import java.util.List;

public class AlertsExporter extends ExportSource<AlertsExporter> {

	private final List<Alert> alerts;

	public AlertsExporter(List<Alert> alerts) {
		super("alerts");
		this.alerts = alerts;
	}

	@Override
	protected void writeBody() throws IOException {
		for (Alert alert : sorted(alerts)) {
			// The last VM takes precedence and the group VM is the fallback. When both are null
			// the lastVm field is an empty string rather than being left out.
			VM vm = alert.getLastVM() != null ? alert.getLastVM() : alert.getGroupVm();
			writer.startObject()
				.stringValue("severity", alert.getCategory().toString())
				.stringValue("time", formatTimestamp(alert.getTime()))
				.stringValue("description", alert.getDescription())
				.stringValue("lastVm", vm == null ? "" : vm.getDisplayHierarchyPath())
				.endObject();
		}
	}

	@Override
	protected boolean isSorted() {
		return true;
	}
}
