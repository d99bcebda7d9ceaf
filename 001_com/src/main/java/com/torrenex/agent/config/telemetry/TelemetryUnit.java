package com.torrenex.agent.config.telemetry;

import com.torrenex.annotation.MetricUnit;

/**
 * Unit of a telemetry's values, with the labels for each scale step (factor 1000 between steps)
 * and the step shown by default.
 */
public enum TelemetryUnit {

	PLAIN("Plain number", MetricUnit.PLAIN, 0, ""),
	PER_SECOND("Per second", MetricUnit.PER_SECOND, 0, "/s"),
	PERCENT("Percent", MetricUnit.PERCENT, 0, "%"),
	MILLISECONDS("Milliseconds", MetricUnit.MILLISECONDS, 0, "ms", "s"),
	MICROSECONDS("Microseconds", MetricUnit.MICROSECONDS, 1, "µs", "ms", "s"),
	NANOSECONDS("Nanoseconds", MetricUnit.NANOSECONDS, 2, "ns", "µs", "ms", "s"),
	BYTES("Bytes", MetricUnit.BYTES, 0, "B", "kB", "MB", "GB");

	/**
	 * Digits a value label may take before it is shortened.
	 */
	private static final int DISPLAY_DIGITS = 4;

	private final String verbose;
	private final MetricUnit annotationUnit;
	private final int defaultIndex;
	private final String[] labels;

	private TelemetryUnit(final String verbose, final MetricUnit annotationUnit, final int defaultIndex,
			final String... labels) {
		this.verbose = verbose;
		this.annotationUnit = annotationUnit;
		this.defaultIndex = defaultIndex;
		this.labels = labels;
	}

	public MetricUnit getAnnotationUnit() {
		return this.annotationUnit;
	}

	public String[] getLabels() {
		return this.labels.clone();
	}

	public String getLabel(final int index) {
		return this.labels[index];
	}

	public int getDefaultIndex() {
		return this.defaultIndex;
	}

	public int getDisplayDigits() {
		return DISPLAY_DIGITS;
	}

	/**
	 * Digits a threshold value may be entered with: up to 100 for percentages, else a long's worth.
	 */
	public int getMaxDigits() {
		return this == PERCENT ? 3 : 15;
	}

	@Override
	public String toString() {
		return this.verbose;
	}
}
