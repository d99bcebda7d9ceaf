package com.torrenex.data.config.sets;

import com.torrenex.agent.config.telemetry.MBeanTelemetryConfig;

import java.util.Collection;

public class TelemetrySet extends AbstractSet<MBeanTelemetryConfig> {

    public TelemetrySet() {
    }

    public TelemetrySet(String name, Collection<? extends MBeanTelemetryConfig> items) {
        super(name, items);
    }
}
