/*
 * Maps the length of a displayed time span to a bucket size and a date-format pattern.
 * fromDuration picks the coarsest granularity whose threshold the span strictly exceeds. Some
 * thresholds differ from the constants' own durations: TWO_HOURS is chosen above one hour,
 * TEN_MINUTES above 20 minutes, and YEAR only above two years.
 */
package com.torrenex.web.views.data.common.telemetry;

public enum TelemetryGranularity {

    MINUTE(60 * 1000L, "%Y-%m-%d %H:%M:%S"),
    TEN_MINUTES(10 * 60 * 1000L, "%Y-%m-%d %H:%M"), 
    TWO_HOURS(2 * 60 * 60 * 1000L, "%Y-%m-%d %H:%M"), 
    DAY(24 * 60 * 60 * 1000L, "%Y-%m-%d %H:%M"), 
    WEEK(7 * 24 * 60 * 60 * 1000L, "%Y-%m-%d"), 
    /**
     * The trailing 1000L turns the product into a long; 30 days is 2,592,000,000 ms, beyond the
     * int range.
     */
    MONTH(30 * 24 * 60 * 60 * 1000L, "%Y-%m-%d"),
    YEAR(365 * 24 * 60 * 60 * 1000L, "%Y-%m");

    private long durationMillis;

    private String pattern;

    public static TelemetryGranularity fromDuration(long durationMillis) {
        // Example: 3 days (259,200,000 ms) exceeds DAY but not WEEK, so DAY is returned. Exactly
        // one day is not above DAY, so it falls to TWO_HOURS, and 45 minutes gives TEN_MINUTES.
        if (durationMillis > TelemetryGranularity.YEAR.getDurationMillis() * 2) {
            return TelemetryGranularity.YEAR;
        }
        if (durationMillis > TelemetryGranularity.MONTH.getDurationMillis()) {
            return TelemetryGranularity.MONTH;
        }
        if (durationMillis > TelemetryGranularity.WEEK.getDurationMillis()) {
            return TelemetryGranularity.WEEK;
        }
        if (durationMillis > TelemetryGranularity.DAY.getDurationMillis()) {
            return TelemetryGranularity.DAY;
        }
        if (durationMillis > 60 * 60 * 1000L) {
            return TelemetryGranularity.TWO_HOURS;
        }
        if (durationMillis > 20 * 60 * 1000L) {
            return TelemetryGranularity.TEN_MINUTES;
        }

        return TelemetryGranularity.MINUTE;
    }

    private TelemetryGranularity(long durationMillis, String pattern) {
        this.durationMillis = durationMillis;
        this.pattern = pattern;
    }

    public long getDurationMillis() {
        return durationMillis;
    }

    public String getPattern() {
        return pattern;
    }
}
