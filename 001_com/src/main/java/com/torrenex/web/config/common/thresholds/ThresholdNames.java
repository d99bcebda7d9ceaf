package com.torrenex.web.config.common.thresholds;

import com.torrenex.agent.config.base.CheckedString;
import com.torrenex.data.config.thresholds.Threshold;
import com.torrenex.data.vmdata.PersistentTelemetryIdentifier;
import com.torrenex.data.vmdata.TelemetryType;
import com.torrenex.data.vmdata.ThresholdIdentifier;
import com.torrenex.web.TorrenexApplication;

/**
 * Display names of thresholds: the name of the telemetry, followed by the custom name if one is
 * used. Telemetries the server does not know are shown with their id.
 */
public final class ThresholdNames {

	private ThresholdNames() {
	}

	public static String format(ThresholdIdentifier identifier) {
		return join(getTelemetryName(identifier.getTelemetryIdentifier()), identifier.getCustomName());
	}

	public static String nameOf(Threshold threshold) {
		return buildName(threshold.getTelemetryIdentifier(), threshold.getCustomName());
	}

	public static String buildName(PersistentTelemetryIdentifier identifier, CheckedString customName) {
		return join(getTelemetryName(identifier), customName != null ? customName.getUsedValue() : null);
	}

	public static String getTelemetryName(Threshold threshold) {
		return getTelemetryName(threshold.getTelemetryIdentifier());
	}

	public static TelemetryType getTelemetryType(PersistentTelemetryIdentifier identifier) {
		return identifier == null ? null : TorrenexApplication.getInstance().getTelemetryTypes().get(identifier.getCombinedId());
	}

	private static String getTelemetryName(PersistentTelemetryIdentifier identifier) {
		TelemetryType type = getTelemetryType(identifier);
		if (type != null) {
			return type.getName();
		}
		return identifier == null ? "" : identifier.getCombinedId();
	}

	private static String join(String telemetryName, String customName) {
		return customName == null || customName.isEmpty() ? telemetryName : telemetryName + " (" + customName + ")";
	}
}
