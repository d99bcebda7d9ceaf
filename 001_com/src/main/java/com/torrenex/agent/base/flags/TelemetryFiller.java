package com.torrenex.agent.base.flags;

import com.torrenex.agent.base.interception.BaseContext;

/**
 * Extracts information within an interception context for telemetry.
 */
public interface TelemetryFiller {
    /**
     * Writes values into the caller's target array instead of returning a new one.
     */
    void fillTelemetryData(final BaseContext ctx, final long[] target);
}
