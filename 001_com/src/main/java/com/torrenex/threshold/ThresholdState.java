package com.torrenex.threshold;

import com.torrenex.data.config.thresholds.Threshold;
import com.torrenex.data.vmdata.TelemetryType;

import java.util.ArrayList;
import java.util.List;

/**
 * The thresholds on one telemetry of one cache. A bound must stay crossed for the threshold's
 * minimum time before a Sample is raised; while the violation continues, a threshold that inhibits
 * duplicates raises again only after its inhibit time. Times are System.nanoTime values, so the
 * last event time passed in must already be on that scale (Long.MIN_VALUE for none).
 */
public class ThresholdState {

	/**
	 * Each unit level of a bound is a factor of 1000 over the telemetry's base unit.
	 */
	private static final long UNIT_STEP = 1000;

	private final TelemetryType type;
	private final List<Bound> bounds = new ArrayList<>();

	public ThresholdState(Threshold threshold, TelemetryType type, long disabledTime) {
		this.type = type;
		addThreshold(threshold, disabledTime);
	}

	public synchronized void addThreshold(Threshold threshold, long disabledTime) {
		if (threshold.isUpperBoundEnabled()) {
			bounds.add(new Bound(threshold, true, scale(threshold.getUpperBound(), threshold.getUpperBoundUnitLevel()), disabledTime));
		}
		if (threshold.isLowerBoundEnabled()) {
			bounds.add(new Bound(threshold, false, scale(threshold.getLowerBound(), threshold.getLowerBoundUnitLevel()), disabledTime));
		}
	}

	/**
	 * Checks a new value against every bound; null when nothing is raised. Long.MIN_VALUE stands
	 * for no value and is skipped.
	 */
	public List<Sample> evaluate(long timeMillis, long value) {
		return evaluate(timeMillis, value, System.nanoTime());
	}

	synchronized List<Sample> evaluate(long timeMillis, long value, long nanos) {
		if (value == Long.MIN_VALUE) {
			return null;
		}
		List<Sample> raised = null;
		for (Bound bound : bounds) {
			if (bound.check(value, nanos)) {
				if (raised == null) {
					raised = new ArrayList<>();
				}
				raised.add(new Sample(bound.threshold, type, bound.upper));
			}
		}
		return raised;
	}

	private static long scale(long bound, int unitLevel) {
		for (int i = 0; i < unitLevel; i++) {
			bound *= UNIT_STEP;
		}
		return bound;
	}

	private static class Bound {
		private final Threshold threshold;
		private final boolean upper;
		private final long limit;
		private long violationStart = Long.MIN_VALUE;
		private long lastEvent;

		Bound(Threshold threshold, boolean upper, long limit, long lastEvent) {
			this.threshold = threshold;
			this.upper = upper;
			this.limit = limit;
			this.lastEvent = lastEvent;
		}

		boolean check(long value, long now) {
			if (upper ? value <= limit : value >= limit) {
				violationStart = Long.MIN_VALUE;
				lastEvent = Long.MIN_VALUE;
				return false;
			}
			if (violationStart == Long.MIN_VALUE) {
				violationStart = now;
			}
			if (now - violationStart < threshold.getMinimumTimeUnit().getNanos(threshold.getMinimumTime())) {
				return false;
			}
			if (threshold.isInhibitDuplicateForContinuousViolation() && lastEvent != Long.MIN_VALUE
					&& now - lastEvent < threshold.getInhibitDuplicateTimeUnit().getNanos(threshold.getInhibitDuplicateTime())) {
				return false;
			}
			lastEvent = now;
			return true;
		}
	}
}
