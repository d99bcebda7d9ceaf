/*
 * Telemetry value kinds for heap data, each with a label shown by toString, a TelemetryUnit and a
 * scale.
 */
package com.torrenex.data.snapshot.heap;

import com.torrenex.agent.config.telemetry.TelemetryUnit;
import com.torrenex.data.vmdata.TimeLineValueType;

public enum HeapValueType implements TimeLineValueType {
    COUNT("Instance counts", TelemetryUnit.PLAIN, 0),
    SIZE("Shallow sizes", TelemetryUnit.BYTES, 0)
    ;

    private String label;
    private TelemetryUnit unit;
    private int scale;

    /**
     * Matches on the constant name, not the label, and returns null instead of throwing when
     * nothing matches; for example "SIZE" finds SIZE, but "Shallow sizes" finds nothing.
     */
    public static HeapValueType getByName(String enumName) {
        for (HeapValueType v : values()) {
            if (v.name().equals(enumName)) {
                return v;
            }
        }
        return null;
    }

    private HeapValueType(String label, TelemetryUnit unit, int scale) {
        this.label = label;
        this.unit = unit;
        this.scale = scale;
    }

    public TelemetryUnit getTelemetryUnit() {
        return unit;
    }

    public int getTelemetryScale() {
        return scale;
    }

    public String toString() {
        return label;
    }
}
