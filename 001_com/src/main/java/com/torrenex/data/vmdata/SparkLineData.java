package com.torrenex.data.vmdata;

import com.torrenex.data.config.FrequencyUnit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The values of one sparkline. Scaled data lie between 0 and 1 relative to the maximum.
 */
public class SparkLineData implements Serializable, Comparable<SparkLineData> {
    private final TelemetryType telemetryType;
    private final FrequencyUnit frequencyUnit;
    private final SparkLineRange range;
    private final long[] values;
    private final long min;
    private final long max;

    public SparkLineData(TelemetryType telemetryType, FrequencyUnit frequencyUnit, SparkLineRange range, long[] values, long min, long max) {
        this.telemetryType = telemetryType;
        this.frequencyUnit = frequencyUnit;
        this.range = range;
        this.values = values;
        this.min = min;
        this.max = max;
    }

    /**
     * A sparkline without values.
     */
    public SparkLineData(TelemetryType telemetryType, FrequencyUnit frequencyUnit, SparkLineRange range) {
        this(telemetryType, frequencyUnit, range, new long[0], 0, 0);
    }

    public TelemetryType getTelemetryType() {
        return telemetryType;
    }

    public long getCurrentValue() {
        return values.length == 0 ? 0 : values[values.length - 1];
    }

    public List<Double> getScaledData() {
        List<Double> result = new ArrayList<>(values.length);
        for (long value : values) {
            result.add(max == 0 ? 0 : (double) value / max);
        }
        return result;
    }

    public Long getScaledMin() {
        return min;
    }

    public Long getScaledMax() {
        return max;
    }

    public Long getScaledCurrent() {
        return getCurrentValue();
    }

    public long getScaledMaxDisplayValue() {
        return max;
    }

    public String getLabel() {
        return telemetryType.getUnit().getLabel(telemetryType.getUnit().getDefaultIndex());
    }

    @Override
    public int compareTo(@NotNull SparkLineData o) {
        return Long.compare(getCurrentValue(), o.getCurrentValue());
    }
}
