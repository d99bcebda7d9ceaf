/*
 * Writes a group's threshold violation counts. In verbose mode it then recurses into the group's
 * VMs and child groups, writing each as a named object that carries its own violations. Each
 * violation names its telemetry by looking up the threshold's combined telemetry id in the
 * supplied telemetryTypes map.
 */
package com.torrenex.report;

import com.welneria.framework.events.ViolationCount;
import com.torrenex.data.dashboard.Group;
import com.torrenex.data.vmdata.TelemetryType;
import com.torrenex.data.vmdata.ThresholdIdentifier;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmIdentifier;
import com.torrenex.report.export.base.ExportSource;

import java.io.IOException;
import java.util.Map;

public class GroupExporter extends ExportSource<GroupExporter> {

	private final Group<Map<ThresholdIdentifier,ViolationCount>> group;
	private final Map<String, TelemetryType> telemetryTypes;

	public GroupExporter(Group<Map<ThresholdIdentifier, ViolationCount>> group, Map<String, TelemetryType> telemetryTypes) {
		super("group");
		this.group = group;
		this.telemetryTypes = telemetryTypes;
	}

	@Override
	protected void writeBody() throws IOException {
		writeGroup(group);
	}
	
	private void writeGroup(Group<Map<ThresholdIdentifier, ViolationCount>> group) throws IOException {
		writeViolations(group.getData());
		
		if (isVerbose()) {
			if (!group.getVmDataMap().isEmpty()) {
				writer.startArray("vms");
				for (Map.Entry<VM, Map<ThresholdIdentifier, ViolationCount>> entry : sorted(group.getVmDataMap()).entrySet()) {
					writer.startObject().stringValue("name", entry.getKey().getName());
					writeViolations(entry.getValue());
					writer.endObject();
				}
				writer.endArray();
			}
			if (!group.getGroupChildren().isEmpty()) {
				writer.startArray("groups");
				for (Map.Entry<VmIdentifier, Group<Map<ThresholdIdentifier, ViolationCount>>> entry : sorted(group.getGroupChildren()).entrySet()) {
					writer.startObject().stringValue("name", entry.getKey().getName());
					// The recursion repeats the full layout for each child group, so the nesting
					// depth follows the group hierarchy.
					writeGroup(entry.getValue());
					writer.endObject();
				}
				writer.endArray();
			}
		}
	}

	private void writeViolations(Map<ThresholdIdentifier, ViolationCount> violations) throws IOException {
		// A null or empty map writes no violations array. Entries whose telemetry type is not in
		// the map are skipped, which can leave the array empty.
		if (violations != null && !violations.isEmpty()) {
			writer.startArray("violations");
			for (Map.Entry<ThresholdIdentifier, ViolationCount> entry : sorted(violations).entrySet()) {
				TelemetryType type = telemetryTypes.get(entry.getKey().getTelemetryIdentifier().getCombinedId());
				if (type != null) {
					writer.startObject().
					stringValue("telemetry", type.getName());
					// The customName field is written whenever a custom name exists. Outside
					// verbose mode it is written even when null.
					if (entry.getKey().getCustomName() != null || !isVerbose()) {
						writer.stringValue("customName", entry.getKey().getCustomName());
					}
					writer.numberValue("count", entry.getValue().getCount()).endObject();
				}
			}
			writer.endArray();
		}
	}

}
