package com.torrenex.data.vmdata;

import com.torrenex.agent.config.base.BeanConstructor;

/**
 * A telemetry identifier as it is stored in configuration (thresholds, triggers).
 */
public class PersistentTelemetryIdentifier extends TelemetryIdentifier {

    @BeanConstructor
    public PersistentTelemetryIdentifier() {
    }

    public PersistentTelemetryIdentifier(String mainId, String subId) {
        super(mainId, subId);
    }
}
