package com.torrenex.data.vmdata;

import com.torrenex.agent.config.telemetry.TelemetryUnit;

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

    public String getUnitLabel() {
        return telemetryUnit.getLabel(unitLevel);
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

        public List<BigDecimal> getPlainScaledData() {
            List<BigDecimal> result = new ArrayList<>(data.length);
            for (long value : data) {
                result.add(BigDecimal.valueOf(value));
            }
            return result;
        }

        public List<BigDecimal> getUnitScaledData() {
            BigDecimal divisor = LEVEL_FACTOR.pow(unitLevel);
            List<BigDecimal> result = new ArrayList<>(data.length);
            for (long value : data) {
                result.add(BigDecimal.valueOf(value).divide(divisor));
            }
            return result;
        }
    }
}
