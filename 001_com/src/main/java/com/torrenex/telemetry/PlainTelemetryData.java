/*
 * Mutable result of a telemetry query: time stamps, one value array per combined key, flags for no
 * data and staleness, and the aggregation interval. TelemetryService writes straight into the map
 * returned by getSubIdToData; in its results each array lines up index by index with the time
 * stamps, and Long.MIN_VALUE marks a missing value.
 */
package com.torrenex.telemetry;

import com.torrenex.util.TimeSlot;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class PlainTelemetryData {
    
    private long[] timeStamps;
    private Map<String, long[]> subIdToData = new HashMap<>();
    private boolean noData;
    private boolean stale;
    private TimeSlot.Interval2 aggregation;

    public boolean getNoData() {
        return noData;
    }
    
    public void setNoData(boolean noData) {
        this.noData = noData;
    }
    
    public boolean getStale() {
        return stale;
    }
    
    public void setStale(boolean stale) {
        this.stale = stale;
    }
    
    public void setAggregation(TimeSlot.Interval2 aggregation) {
        this.aggregation = aggregation;
    }
    
    public void setTimeStamps(long[] timeStamps) {
        this.timeStamps = timeStamps;
    }
    
    public long[] getTimeStamps() {
        return timeStamps;
    }
    
    public Map<String, long[]> getSubIdToData() {
        return subIdToData;
    }
    
    /**
     * Leaves out the flags and the aggregation.
     */
    @Override
    public String toString() {
        return "PlainTelemetryData{" +
            "timeStamps=" + Arrays.toString(timeStamps) +
            ", subIdToData=" + subIdToData +
            '}';
    }
    
    public TimeSlot.Interval2 getAggregation() {
        return aggregation;
    }
    
}
