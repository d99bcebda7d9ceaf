package com.torrenex.agent.telemetry;

import com.torrenex.agent.serialization.ProtocolContext;
import com.torrenex.annotation.MetricFormat;
import com.torrenex.annotation.MetricUnit;

import java.io.DataInput;
import java.io.IOException;
import java.lang.annotation.Annotation;

/**
 * A metric format as a value: the default format of metrics, and the format read from a
 * telemetry snapshot (the fields CustomTelemetry.writeExtra writes).
 */
public class TelemetryFormat implements MetricFormat {
    private final MetricUnit unit;
    private final boolean stacked;
    private final boolean groupAverage;
    private final int scale;

    public TelemetryFormat(MetricUnit unit, boolean stacked, boolean groupAverage, int scale) {
        this.unit = unit;
        this.stacked = stacked;
        this.groupAverage = groupAverage;
        this.scale = scale;
    }

    /**
     * Reads unit code, scale, stacked and group average, in that order.
     */
    public TelemetryFormat(DataInput in, ProtocolContext context) throws IOException {
        this.unit = UnitCodes.codeToUnit(in.readByte());
        this.scale = in.readInt();
        this.stacked = in.readBoolean();
        this.groupAverage = in.readBoolean();
    }

    @Override
    public MetricUnit value() {
        return unit;
    }

    @Override
    public int scale() {
        return scale;
    }

    @Override
    public boolean stacked() {
        return stacked;
    }

    @Override
    public boolean groupAverage() {
        return groupAverage;
    }

    @Override
    public Class<? extends Annotation> annotationType() {
        return MetricFormat.class;
    }

    @Override
    public String toString() {
        return "TelemetryFormat{unit=" + unit + ", scale=" + scale + ", stacked=" + stacked + ", groupAverage=" + groupAverage + '}';
    }
}
