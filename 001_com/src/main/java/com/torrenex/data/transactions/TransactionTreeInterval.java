package com.torrenex.data.transactions;

import com.torrenex.data.base.TimeRangeInterval;
import com.torrenex.data.vmdata.TelemetryInterval;
import com.torrenex.util.TimeSlot.Interval2;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Date;

/**
 * The time windows of a transaction tree view. Windows start at multiples of their extent.
 */
public enum TransactionTreeInterval implements TimeRangeInterval {
    MINUTE("1 minute", Interval2.MINUTE),
    TEN_MINUTE("10 minutes", Interval2.TEN_MINUTES),
    HOUR("1 hour", Interval2.HOUR),
    DAY("1 day", Interval2.DAY);

    /**
     * The telemetry intervals a time line of transaction values can show.
     */
    public static final List<TelemetryInterval> ALL_TIME_LINE_INTERVALS = Collections.unmodifiableList(Arrays.asList(TelemetryInterval.values()));

    private final String caption;
    private final Interval2 timestampInterval;

    TransactionTreeInterval(String caption, Interval2 timestampInterval) {
        this.caption = caption;
        this.timestampInterval = timestampInterval;
    }

    @Override
    public long getTimeExtent() {
        return timestampInterval.getMillis();
    }

    /**
     * The spacing of the points of a time line of this window's values.
     */
    public Interval2 getTimestampInterval() {
        return timestampInterval;
    }

    @Override
    public boolean isAutoUpdateSupported() {
        return this != DAY;
    }

    public long getFloorStartTime(long time) {
        return time - Math.floorMod(time, getTimeExtent());
    }

    public long getNextStartTime(long startTime) {
        return startTime + getTimeExtent();
    }

    public long getPreviousStartTime(long startTime) {
        return startTime - getTimeExtent();
    }

    public boolean isAligned(Date date) {
        return Math.floorMod(date.getTime(), getTimeExtent()) == 0;
    }

    /**
     * A jump to a time centres the window on it.
     */
    public long getJumpOffset() {
        return -getTimeExtent() / 2;
    }

    /**
     * The shortest telemetry interval whose time line has points of this window's length.
     */
    public TelemetryInterval getMinimumTimeLineInterval() {
        switch (this) {
            case MINUTE:
                return TelemetryInterval.TEN_MINUTES;
            case TEN_MINUTE:
                return TelemetryInterval.THREE_HOURS;
            case HOUR:
                return TelemetryInterval.ONE_DAY;
            default:
                return TelemetryInterval.THIRTY_DAYS;
        }
    }

    @Override
    public String toString() {
        return caption;
    }
}
