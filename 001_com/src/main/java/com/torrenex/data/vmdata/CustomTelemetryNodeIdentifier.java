package com.torrenex.data.vmdata;

import java.io.Serializable;
import java.util.Objects;

/**
 * Names a custom telemetry node and where it comes from.
 */
public class CustomTelemetryNodeIdentifier implements Serializable {

    public enum Type {
        MBEAN,
        DEVOPS
    }

    private final String name;
    private final Type type;

    public CustomTelemetryNodeIdentifier(String name, Type type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CustomTelemetryNodeIdentifier && Objects.equals(name, ((CustomTelemetryNodeIdentifier) o).name)
                && type == ((CustomTelemetryNodeIdentifier) o).type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, type);
    }
}
