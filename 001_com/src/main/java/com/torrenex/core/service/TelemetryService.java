/*
 * Declares access to telemetry types, both as a map keyed by String and as a collection. It also
 * declares enable flags for each telemetry id and TelemetryData lookups for a VM over a
 * TelemetryInterval at a given time.
 */
package com.torrenex.core.service;

import com.torrenex.data.vmdata.CustomTelemetryInfo;
import com.torrenex.data.vmdata.CustomTelemetryNodeIdentifier;
import com.torrenex.data.vmdata.TelemetryData;
import com.torrenex.data.vmdata.TelemetryInterval;
import com.torrenex.data.vmdata.TelemetryType;
import com.torrenex.data.vmdata.VM;

import java.util.Collection;
import java.util.Map;

public interface TelemetryService {

	Map<String, TelemetryType> getTelemetryTypes();

	Collection<TelemetryType> getTelemetryTypeList();

	CustomTelemetryInfo getCustomTelemetryInfo();

	/**
	 * Only the getter takes the fromBean flag, so reading and writing an enable flag use different
	 * parameters.
	 */
	boolean isTelemetryEnabled(String telemetryId, boolean fromBean);
	void setTelemetryEnabled(String telemetryId, boolean enabled);

	Collection<String> getCustomTelemetryNames();

	TelemetryData getTelemetryData(VM vm, String telemetryId, TelemetryInterval interval, long time, boolean useNodes);

	/**
	 * Custom telemetries are addressed by a CustomTelemetryNodeIdentifier instead of a String id,
	 * and the method takes no useNodes flag.
	 */
	TelemetryData getCustomTelemetryData(VM vm, CustomTelemetryNodeIdentifier ident, TelemetryInterval interval,
			long time);

	Collection<String> getTelemetryNodes(String telemetryId);

}
