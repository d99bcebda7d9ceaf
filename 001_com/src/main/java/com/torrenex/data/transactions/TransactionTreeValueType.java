package com.torrenex.data.transactions;

import com.torrenex.agent.config.telemetry.TelemetryUnit;
import com.torrenex.data.vmdata.TimeLineValueType;

public enum TransactionTreeValueType implements TimeLineValueType {
    COUNT("Count", TelemetryUnit.PLAIN, 0),
    TOTAL("Total time", TelemetryUnit.NANOSECONDS, 0),
    AVERAGE("Average time", TelemetryUnit.NANOSECONDS, 0);

    private final String label;
    private final TelemetryUnit unit;
    private final int scale;

    TransactionTreeValueType(String label, TelemetryUnit unit, int scale) {
        this.label = label;
        this.unit = unit;
        this.scale = scale;
    }

    public static TransactionTreeValueType getByName(String enumName) {
        for (TransactionTreeValueType v : values()) {
            if (v.name().equals(enumName)) {
                return v;
            }
        }
        return null;
    }

    public boolean isAverage() {
        return this == AVERAGE;
    }

    @Override
    public TelemetryUnit getTelemetryUnit() {
        return unit;
    }

    @Override
    public int getTelemetryScale() {
        return scale;
    }

    @Override
    public String toString() {
        return label;
    }
}
