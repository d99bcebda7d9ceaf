package com.torrenex.data.vmdata;

import com.torrenex.agent.config.recording.TorrenexProbe;

/**
 * The built-in telemetries, in display order, with their main ids. The ids are short: a threshold
 * violation stores main and sub id together in 10 characters.
 */
public enum Telemetry {
    HEAP("hp"),
    CONNECTIONS("vm"),
    TRANSACTIONS("tx"),
    WEB_REQUESTS("wr"),
    CUSTOM("cu");

    private final String mainId;

    Telemetry(String mainId) {
        this.mainId = mainId;
    }

    public String getMainId() {
        return mainId;
    }

    public static Telemetry getByMainId(String mainId) {
        for (Telemetry telemetry : values()) {
            if (telemetry.mainId.equals(mainId)) {
                return telemetry;
            }
        }
        return null;
    }

    /**
     * The main id of the telemetry of the probe with the given name.
     */
    public static String getProbeMainId(String probeName) {
        for (TorrenexProbe probe : TorrenexProbe.values()) {
            if (probe.getProbeName().equals(probeName)) {
                return probe.getTelemetryMainId();
            }
        }
        return null;
    }

    public static boolean isTransactionsTelemetry(String mainId) {
        return TRANSACTIONS.mainId.equals(mainId) || WEB_REQUESTS.mainId.equals(mainId);
    }
}
