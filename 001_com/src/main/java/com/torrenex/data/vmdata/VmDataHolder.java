package com.torrenex.data.vmdata;

import com.torrenex.data.config.FrequencyUnit;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The state of a VM or group node as the VMs view and the dashboard show it, with its sparklines.
 */
public class VmDataHolder implements Serializable {
    private final VM vm;
    private final boolean connected;
    private final boolean licensed;
    private final boolean outdatedAgent;
    private final long statusChangeTime;
    private final SparkLineRange sparkLineRange;
    private final FrequencyUnit frequencyUnit;
    private final String label;
    private final int index;
    private final Map<TelemetryType, SparkLineData> sparkLineData = new LinkedHashMap<>();

    public VmDataHolder(VM vm, boolean connected, boolean licensed, boolean outdatedAgent, long statusChangeTime,
                        SparkLineRange sparkLineRange, FrequencyUnit frequencyUnit, String label, int index) {
        this.vm = vm;
        this.connected = connected;
        this.licensed = licensed;
        this.outdatedAgent = outdatedAgent;
        this.statusChangeTime = statusChangeTime;
        this.sparkLineRange = sparkLineRange;
        this.frequencyUnit = frequencyUnit;
        this.label = label;
        this.index = index;
    }

    public VM getVm() {
        return vm;
    }

    public String getHostName() {
        return vm.getHostName();
    }

    public int getPort() {
        return vm.getPort();
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isLicensed() {
        return licensed;
    }

    public boolean isOutdatedAgent() {
        return outdatedAgent;
    }

    public long getStatusChangeTime() {
        return statusChangeTime;
    }

    public void addSparkLineData(TelemetryType type, SparkLineData data) {
        sparkLineData.put(type, data);
    }

    public SparkLineData getSparkLineData(TelemetryType type) {
        return sparkLineData.get(type);
    }
}
