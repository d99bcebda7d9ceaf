/*
 * Pairs a collection of custom telemetry node identifiers with a map from assigned ID to node
 * name, both set only through the constructor. The getters return the stored objects, so changes
 * made through them affect this instance, and neither argument is checked for null.
 */
package com.torrenex.data.vmdata;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

public class CustomTelemetryInfo implements Serializable {
	
	private Collection<CustomTelemetryNodeIdentifier> customTelemetryNodeIdentifiers;
	private Map<String, String> assignedIdToNodeName;
	
	public CustomTelemetryInfo(Collection<CustomTelemetryNodeIdentifier> customTelemetryNodeIdentifiers, Map<String, String> assignedIdToNodeName) {
		this.customTelemetryNodeIdentifiers = customTelemetryNodeIdentifiers;
		this.assignedIdToNodeName = assignedIdToNodeName;
	}
	
	public Collection<CustomTelemetryNodeIdentifier> getCustomTelemetryNodeIdentifiers() {
		return customTelemetryNodeIdentifiers;
	}
	
	public Map<String, String> getAssignedIdToNodeName() {
		return assignedIdToNodeName;
	}
	
}
