package com.torrenex.data.vmdata;

import com.torrenex.util.TimeSlot.Interval2;

import java.io.Serializable;

/**
 * Telemetry values for a time range: the timestamps and a tree of data lines.
 */
public class TelemetryData implements Serializable {
    private long[] timestamps = new long[0];
    private TelemetryNode rootNode = new TelemetryNode("", false);
    private Interval2 dataInterval = Interval2.MINUTE;
    private boolean devMode;
    private boolean noPreviousData;

    public long[] getTimestamps() {
        return timestamps;
    }

    public void setTimestamps(long[] timestamps) {
        this.timestamps = timestamps;
    }

    public TelemetryNode getRootNode() {
        return rootNode;
    }

    public void setRootNode(TelemetryNode rootNode) {
        this.rootNode = rootNode;
    }

    public Interval2 getDataInterval() {
        return dataInterval;
    }

    public void setDataInterval(Interval2 dataInterval) {
        this.dataInterval = dataInterval;
    }

    public boolean isDevMode() {
        return devMode;
    }

    public void setDevMode(boolean devMode) {
        this.devMode = devMode;
    }

    public boolean isNoPreviousData() {
        return noPreviousData;
    }

    public void setNoPreviousData(boolean noPreviousData) {
        this.noPreviousData = noPreviousData;
    }
}
