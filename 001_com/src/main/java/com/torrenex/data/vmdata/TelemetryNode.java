package com.torrenex.data.vmdata;

import com.torrenex.agent.config.telemetry.TelemetryUnit;
import com.torrenex.data.config.FrequencyUnit;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of telemetry data: data lines in one unit, and child nodes.
 */
public class TelemetryNode implements Serializable {
    private static final BigDecimal LEVEL_FACTOR = BigDecimal.valueOf(1000);

    private final String description;
    private final boolean stackedData;
    private final List<Data> data = new ArrayList<>();
    private final List<TelemetryNode> children = new ArrayList<>();
    private TelemetryUnit telemetryUnit = TelemetryUnit.PLAIN;
    private int unitLevel;
    private FrequencyUnit frequencyUnit;

    public TelemetryNode(String description, boolean stackedData) {
        this.description = description;
        this.stackedData = stackedData;
    }

    public String getDescription() {
        return description;
    }

    public boolean isStackedData() {
        return stackedData;
    }

    public List<Data> getData() {
        return data;
    }

    public List<TelemetryNode> getChildren() {
        return children;
    }

    public Data addData(String subId, String description) {
        return addData(subId, description, new long[0]);
    }

    public Data addData(String subId, String description, long[] values) {
        Data line = new Data(subId, description, values);
        data.add(line);
        return line;
    }

    public TelemetryUnit getTelemetryUnit() {
        return telemetryUnit;
    }

    /**
     * Values are stored in the unit's first label; the unit level selects the label they are
     * shown in, each level a factor of 1000.
     */
    public void setTelemetryUnit(TelemetryUnit telemetryUnit, int unitLevel) {
        this.telemetryUnit = telemetryUnit;
        this.unitLevel = unitLevel;
    }

    /**
     * Chooses the unit level for showing the data: the lowest at which the largest value has at
     * most the unit's display digits. Frequencies (per-second values) are shown in the given
     * frequency unit.
     */
    public void calculateUnitScale(FrequencyUnit frequencyUnit) {
        this.frequencyUnit = telemetryUnit == TelemetryUnit.PER_SECOND ? frequencyUnit : null;
        long max = 0;
        for (Data line : data) {
            for (long value : line.data) {
                if (value != Long.MIN_VALUE) {
                    max = Math.max(max, Math.abs(value) * getMultiplier());
                }
            }
        }
        BigDecimal limit = BigDecimal.TEN.pow(telemetryUnit.getDisplayDigits());
        int level = 0;
        while (level < telemetryUnit.getLabels().length - 1 && BigDecimal.valueOf(max).divide(LEVEL_FACTOR.pow(level)).compareTo(limit) >= 0) {
            level++;
        }
        unitLevel = level;
    }

    private long getMultiplier() {
        return frequencyUnit == null ? 1 : frequencyUnit.getMultiplier();
    }

    public String getUnitLabel() {
        return frequencyUnit == null ? telemetryUnit.getLabel(unitLevel) : frequencyUnit.getShortName();
    }

    public int getUnitLevels() {
        return telemetryUnit.getLabels().length - unitLevel;
    }

    public class Data implements Serializable {
        private final String subId;
        private final String description;
        private long[] data;

        private Data(String subId, String description, long[] data) {
            this.subId = subId;
            this.description = description;
            this.data = data;
        }

        public String getSubId() {
            return subId;
        }

        public String getDescription() {
            return description;
        }

        public long[] getData() {
            return data;
        }

        public void setData(long[] data) {
            this.data = data;
        }

        /**
         * Missing values (Long.MIN_VALUE) become null.
         */
        public List<BigDecimal> getPlainScaledData() {
            List<BigDecimal> result = new ArrayList<>(data.length);
            for (long value : data) {
                result.add(value == Long.MIN_VALUE ? null : BigDecimal.valueOf(value));
            }
            return result;
        }

        public List<BigDecimal> getUnitScaledData() {
            BigDecimal divisor = LEVEL_FACTOR.pow(unitLevel);
            List<BigDecimal> result = new ArrayList<>(data.length);
            for (long value : data) {
                result.add(value == Long.MIN_VALUE ? null : BigDecimal.valueOf(value * getMultiplier()).divide(divisor));
            }
            return result;
        }
    }
}
