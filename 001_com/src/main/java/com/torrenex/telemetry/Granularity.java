package com.torrenex.telemetry;

import com.torrenex.agent.config.recording.TorrenexProbe;
import com.torrenex.data.vmdata.Telemetry;
import com.torrenex.data.vmdata.TelemetryInterval;
import com.torrenex.util.TimeSlot.Interval2;

/**
 * The resolutions at which telemetry values are kept, finest first. Each coarser granularity is
 * computed from the one declared before it.
 */
public enum Granularity {
    TEN_SECONDS(Interval2.TEN_SECONDS),
    TWO_MINUTES(Interval2.TWO_MINUTES),
    HALF_HOUR(Interval2.HALF_HOUR),
    THREE_HOURS(Interval2.THREE_HOURS);

    /**
     * The most values a chart of one telemetry interval gets.
     */
    static final int MAX_VALUES = 720;

    private final Interval2 interval;

    Granularity(Interval2 interval) {
        this.interval = interval;
    }

    public Interval2 getInterval() {
        return interval;
    }

    public long getStepMillis() {
        return interval.getMillis();
    }

    /**
     * The number of values a cache keeps at this granularity: two charts of the most values, so a
     * chart can be shown up to one chart width back from now.
     */
    public int getSlotCount() {
        return 2 * MAX_VALUES;
    }

    /**
     * The number of values that cover the telemetry interval.
     */
    public int countFor(TelemetryInterval telemetryInterval) {
        return (int) (telemetryInterval.getTimeExtent() / getStepMillis());
    }

    /**
     * The granularity at which a telemetry is sampled: transaction and probe telemetries come
     * from transaction data recorded every two minutes, the others every ten seconds.
     */
    public static Granularity forMainId(String mainId) {
        if (Telemetry.isTransactionsTelemetry(mainId) || TorrenexProbe.getByTelemetryMainId(mainId) != null) {
            return TWO_MINUTES;
        }
        return TEN_SECONDS;
    }

    /**
     * The finest granularity, not finer than the telemetry's own, that shows the interval in at
     * most MAX_VALUES values; null if none does.
     */
    public static Granularity forInterval(TelemetryInterval telemetryInterval, String mainId) {
        Granularity base = forMainId(mainId);
        for (Granularity granularity : values()) {
            if (granularity.compareTo(base) >= 0 && granularity.countFor(telemetryInterval) <= MAX_VALUES) {
                return granularity;
            }
        }
        return null;
    }
}
