package com.torrenex.data.vmdata;

import com.torrenex.agent.config.telemetry.TelemetryUnit;

import java.io.Serializable;

/**
 * A telemetry that can be shown: its identifier, name and unit.
 */
public class TelemetryType implements Serializable {
    private final PersistentTelemetryIdentifier telemetryIdentifier;
    private final String name;
    private final TelemetryUnit unit;
    private final boolean visible;

    public TelemetryType(PersistentTelemetryIdentifier telemetryIdentifier, String name, TelemetryUnit unit, boolean visible) {
        this.telemetryIdentifier = telemetryIdentifier;
        this.name = name;
        this.unit = unit;
        this.visible = visible;
    }

    public PersistentTelemetryIdentifier getTelemetryIdentifier() {
        return telemetryIdentifier;
    }

    public String getName() {
        return name;
    }

    public TelemetryUnit getUnit() {
        return unit;
    }

    public boolean isVisible() {
        return visible;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TelemetryType && telemetryIdentifier.equals(((TelemetryType) o).telemetryIdentifier);
    }

    @Override
    public int hashCode() {
        return telemetryIdentifier.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
