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
    public static boolean hasProfilingFeature(EnumSet<ProfilingFeature> info2) {
        return info2.contains(CORE) || info2.contains(COMPLEXITY_METHODS) || info2.contains(CUSTOM_TELEMETRIES) || info2.contains(HTTP_CLIENT_TIMING);
    }
}
