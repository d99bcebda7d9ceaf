package com.torrenex.agent.base.config;

/**
 * Property names used for probe and session settings.
 */
public interface TelemetryKeys {

    /** probe settings: HTTP client body timing */
    public static final String HTTP_CLIENT_BODY_TIMING_PROPERTY = "probe.httpClient.bodyTiming";

    /** session property: custom telemetries */
    public static final String CUSTOM_TELEMETRIES_PROPERTY = "customTelemetries";

    /** session property: complexity methods */
    public static final String COMPLEXITY_METHODS_PROPERTY = "complexityMethods";

}
