/*
 * Fixed time intervals, each stored in milliseconds and flagged as applying to telemetry data or
 * not, with a static list of the telemetry ones ordered longest first.
 */
package com.torrenex.data.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public enum Interval {
	
	FIVE_SECONDS(5),
	MINUTE(60),
	TWO_MINUTES(120),
	HALF_AN_HOUR(1800),
	HOUR(3600, false),
	THREE_HOURS(3*3600),
	TWELVE_HOURS(12*3600),
	DAY(24*3600, false),
	WEEK(7*24*3600);
	
	public static final Collection<Interval> REVERSE_TELEMETRY_INTERVALS;
	
	static {
		List<Interval> list = new ArrayList<>();
		Interval[] first = Interval.values();
		// Constants are declared shortest first, so walking backwards yields WEEK down to
		// FIVE_SECONDS; HOUR and DAY are skipped, leaving seven entries.
		for (int i = first.length - 1; i >= 0; i--) {
			if (first[i].isTelemetry()) {
				list.add(first[i]);
			}
		}
		REVERSE_TELEMETRY_INTERVALS = Collections.unmodifiableList(list);
	}
	
	private long millis;
	private boolean telemetry;
	
	private Interval(int seconds) {
		// The product is computed in int before widening; WEEK gives 604,800,000, within int
		// range.
		this.millis = seconds * 1000;
		this.telemetry = true;
	}
	
	private Interval(int seconds, boolean telemetry) {
		this(seconds);
		this.telemetry = telemetry;
	}

	public long getMillis() {
		return millis;
	}
	
	public long getNanos() {
		return millis * 1000 * 1000;
	}
	
	/**
	 * Applies to telemetry data; false for derived data intervals like day 
	 */
	public boolean isTelemetry() {
		return telemetry;
	}

}
