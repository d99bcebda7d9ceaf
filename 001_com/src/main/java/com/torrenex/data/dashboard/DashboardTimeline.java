/*
 * Holds one series of raw values for a dashboard timeline, plus the range it covers, the spacing
 * between points, the frequency unit used for scaling and the time of the last point. It also
 * keeps a list of alerts that callers fill in place. getScaledData turns each raw value into a
 * one-decimal number using the unit's multiplier, and it passes the missing-value marker through
 * unchanged. getStartTime works out the time of the first point from the last one.
 */
package com.torrenex.data.dashboard;

import com.torrenex.data.config.FrequencyUnit;
import com.torrenex.data.vmdata.SparkLineRange;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DashboardTimeline implements Serializable {

    private final long[] data;
    private final SparkLineRange range;
    private final int pointInterval;
    private final FrequencyUnit frequencyUnit;
    private final long lastDataTime;

    /**
     * getAlerts returns this list itself, so callers add alerts to it directly; it starts empty
     * and is never replaced here.
     */
    private List<Alert> alerts = new ArrayList<>();

    // constructor ======================================================================================================

    public DashboardTimeline(long[] data, SparkLineRange range, int pointInterval, FrequencyUnit frequencyUnit,
                             long lastDataTime) {
        this.data = data;
        this.range = range;
        this.pointInterval = pointInterval;
        this.frequencyUnit = frequencyUnit;
        this.lastDataTime = lastDataTime;
    }

    // getters ==========================================================================================================

    public long getLastDataTime() {
        return lastDataTime;
    }

    public int getPointInterval() {
        return pointInterval;
    }

    public SparkLineRange getRange() {
        return range;
    }

    public List<Alert> getAlerts() {
        return alerts;
    }

    public long[] getData() {
        return data;
    }

    public FrequencyUnit getFrequencyUnit() {
        return frequencyUnit;
    }

    @Override
    public String toString() {
        return "DashboardTimeline{" +
                "" +
                ", data=" + Arrays.toString(data) +
                ", alerts=" + alerts +
                '}';
    }

    // utility ==========================================================================================================

    public List<Number> getScaledData() {
        // The output has one entry per raw value, in the same order, so indexes line up with the
        // raw data.
        List<Number> scaledData = new ArrayList<>(data.length);
        for (long number : data) {
            scaledData.add(scaleValue(number));
        }
        return scaledData;
    }

    // Long.MIN_VALUE marks a missing value and is passed through unscaled
    private Number scaleValue(long value) {
        if (value == Long.MIN_VALUE) {
            return Long.MIN_VALUE;
        }
        // The product is treated as an unscaled value with four decimals and then rounded half-up
        // to one decimal, so a product of 12550 becomes 1.2550 and then 1.3.
        return BigDecimal.valueOf(value * frequencyUnit.getMultiplier(), 4)
            .setScale(1, RoundingMode.HALF_UP);
    }

    public long getStartTime() {
        // The window ends at lastDataTime and reaches back one range less one interval. For
        // example, a last time of 10,000,000, a range of 3,600,000 and an interval of 60,000 give
        // 6,460,000.
        return lastDataTime - range.getRangeInterval().getMillis() + pointInterval;
    }

}
