package com.torrenex.threshold;

import com.torrenex.data.config.thresholds.Threshold;
import com.torrenex.data.vmdata.ThresholdIdentifier;
import com.torrenex.data.vmdata.TelemetryType;

/**
 * One violation raised by a ThresholdState: the threshold, the telemetry it watches, which bound
 * was crossed and the value and time that crossed it.
 */
public class Sample {

	private final Threshold threshold;
	private final TelemetryType telemetry;
	private final boolean upper;
	private final long time;
	private final long value;

	public Sample(Threshold threshold, TelemetryType telemetry, boolean upper, long time, long value) {
		this.threshold = threshold;
		this.telemetry = telemetry;
		this.upper = upper;
		this.time = time;
		this.value = value;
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

	public long getTime() {
		return time;
	}

	public long getValue() {
		return value;
	}
}
