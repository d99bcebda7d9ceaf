/*
 * Holds a telemetry's name and a format built from its config's unit annotation, stacked flag,
 * group-averaged flag and scale. Equality and hash code use only the name, so two descriptors with
 * the same name but different formats count as equal.
 */
package com.torrenex.telemetry;

import com.torrenex.agent.config.telemetry.MBeanTelemetryConfig;
import com.torrenex.agent.telemetry.TelemetryFormat;
import com.torrenex.annotation.MetricFormat;

public class MBeanTelemetryDescriptor {
    
    private String name;
    private MetricFormat unitAnnotation;

    public MBeanTelemetryDescriptor(MBeanTelemetryConfig telemetryConfig) {
        name = telemetryConfig.getName();
        unitAnnotation = new TelemetryFormat(telemetryConfig.getUnit().getAnnotationUnit(), telemetryConfig.isStacked(), telemetryConfig.isGroupAveraged(), telemetryConfig.getScale());
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MBeanTelemetryDescriptor that = (MBeanTelemetryDescriptor) o;

        if (!name.equals(that.name)) return false;

        return true;
    }

    @Override public int hashCode() {
        return name.hashCode();
    }

}
