package com.torrenex.threshold;

import com.torrenex.data.config.thresholds.Threshold;
import com.torrenex.data.vmdata.ThresholdIdentifier;
import com.torrenex.data.vmdata.TelemetryType;

/**
 * One violation raised by a ThresholdState: the threshold, the telemetry it watches and which
 * bound was crossed.
 */
public class Sample {

	private final Threshold threshold;
	private final TelemetryType telemetry;
	private final boolean upper;

	public Sample(Threshold threshold, TelemetryType telemetry, boolean upper) {
		this.threshold = threshold;
		this.telemetry = telemetry;
		this.upper = upper;
	}

	public ThresholdIdentifier getIdentifier() {
		return threshold.getThresholdIdentifier();
	}

	public TelemetryType getTelemetry() {
		return telemetry;
	}

	/**
	 * True when the upper bound was exceeded, false when the value fell below the lower bound.
	 */
	public boolean isUpper() {
		return upper;
	}
}
