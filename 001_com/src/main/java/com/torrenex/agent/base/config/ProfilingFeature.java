package com.torrenex.agent.base.config;

import java.util.EnumSet;

/**
 * Profiling capabilities that can be enabled for a session.
 */
public enum ProfilingFeature {
    CORE,
    COMPLEXITY_METHODS,
    CUSTOM_TELEMETRIES,
    CUSTOM_TELEMETRIES_UI_ONLY,
    PROBE_EVENT_RECORDING,
    HTTP_CLIENT_TIMING,
    SCRIPT_COMPILATION_DETAILS,
    ALLOC_FREQUENCY
    ;

    /**
     * Only the four features listed here count as profiling; the others alone return false.
     */
    public static boolean hasProfilingFeature(EnumSet<ProfilingFeature> features) {
        return features.contains(CORE) || features.contains(COMPLEXITY_METHODS) || features.contains(CUSTOM_TELEMETRIES) || features.contains(HTTP_CLIENT_TIMING);
    }
}
