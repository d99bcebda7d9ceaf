/*
 * Describes what a ProbeStats tracks (a description array, the kind of object and how values are
 * aggregated) and converts it to and from a binary form. write emits the description length, each
 * entry via writeUTF, then the object type id and the value type id, and read consumes the same
 * fields in that order. The static mapping methods translate between the enums and fixed int ids,
 * throwing IllegalArgumentException for anything outside the three known values each way.
 */
package com.torrenex.agent.base.calltree;

import com.torrenex.agent.base.api.probe.ControlSource;
import com.torrenex.agent.base.api.probe.MetricType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * Encapsulates the information needed to identify the object on which a probe event is tracked.
 */
public class TrackingInfo {
    /**
     * These ids are what write stores, so renumbering one makes data written earlier map to a
     * different type or be rejected on read.
     */
    static final int valueTypeTimes = 1;
    static final int valueTypeCount = 2;
    static final int valueTypeThroughput = 3;
    static final int objectTypeControlId = 1;
    static final int objectTypeControlDescription = 2;
    static final int objectTypeHotspot = 3;

    /** the object description */
    private String[] description;
    /** the tracked object type */
    private ControlSource objectType = ControlSource.HOTSPOT;
    /** the value type, used to align the aggregation of the value (time+count, count or throughput). */
    private MetricType valueType = MetricType.COUNT;

    /**
     * Leaves description null with HOTSPOT and COUNT defaults; read or setDescription must supply
     * a description before write, which reads its length.
     */
    public TrackingInfo(){
    }

    public TrackingInfo(String[] description, ControlSource objectType, MetricType valueType) {
        if (description == null) throw new IllegalArgumentException("description is null");
        if (objectType == null) throw new IllegalArgumentException("objectType is null");
        if (valueType == null) throw new IllegalArgumentException("valueType is null");
        this.description = description;
        this.objectType = objectType;
        this.valueType = valueType;
    }

    public void write(DataOutput out) throws IOException {
        // Example: description {"a","b"} with HOTSPOT and TIMES is written as int 2, "a", "b", int
        // 3, int 1. writeUTF throws UTFDataFormatException for an entry whose encoded form exceeds
        // 65535 bytes.
        out.writeInt(description.length);
        for (String desc : description) out.writeUTF(desc);
        out.writeInt(objectTypeToId(objectType));
        out.writeInt(valueTypeToId(valueType));
    }

    public void read(DataInput in, int version) throws IOException {
        int n = in.readInt();
        // A fresh array replaces the old description; a negative count makes this allocation throw
        // NegativeArraySizeException.
        description = new String[n];
        for (int i = 0; i < n; i++) {
            description[i] = in.readUTF();
        }
        // An unknown id such as 0 or 4 throws IllegalArgumentException after the description has
        // already been replaced, leaving the object partly updated.
        objectType = objectTypeFromId(in.readInt());
        valueType = valueTypeFromId(in.readInt());
    }

    public String[] getDescription() {
        return description;
    }

    public ControlSource getObjectType() {
        return objectType;
    }

    public MetricType getValueType() {
        return valueType;
    }

    public void setDescription(String[] description) {
        this.description = description;
    }

    public void setObjectType(ControlSource objectType) {
        this.objectType = objectType;
    }

    public void setValueType(MetricType valueType) {
        this.valueType = valueType;
    }

    @Override
    public String toString() {
        return "TrackingInfo{" +
                "description=" + (description == null ? null : Arrays.asList(description)) +
                ", objectType=" + objectType +
                ", valueType=" + valueType +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means a subclass instance never equals a plain TrackingInfo.
        if (o == null || getClass() != o.getClass()) return false;

        TrackingInfo that = (TrackingInfo) o;

        // Arrays.equals compares entries one by one and treats two null descriptions as equal.
        if (!Arrays.equals(description, that.description)) return false;
        if (objectType != null ? !objectType.equals(that.objectType) : that.objectType != null) return false;
        if (valueType != null ? !valueType.equals(that.valueType) : that.valueType != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, with Arrays.hashCode over contents, so equal
        // objects hash alike.
        int result = description != null ? Arrays.hashCode(description) : 0;
        result = 31 * result + (objectType != null ? objectType.hashCode() : 0);
        result = 31 * result + (valueType != null ? valueType.hashCode() : 0);
        return result;
    }

    public static MetricType valueTypeFromId(int id) {
        switch (id) {
            case valueTypeTimes: return MetricType.TIMES;
            case valueTypeCount: return MetricType.COUNT;
            case valueTypeThroughput: return MetricType.THROUGHPUT;
            default: throw new IllegalArgumentException("unknown value type "+id);
        }
    }

    public static int valueTypeToId(MetricType valueType) {
        // Identity comparisons send null to the final branch, so null yields
        // IllegalArgumentException rather than NullPointerException.
        if (valueType == MetricType.TIMES) return valueTypeTimes;
        else if (valueType == MetricType.COUNT) return valueTypeCount;
        else if (valueType == MetricType.THROUGHPUT) return valueTypeThroughput;
        else throw new IllegalArgumentException("unknown value type "+valueType);
    }

    public static ControlSource objectTypeFromId(int id) {
        switch (id) {
            case objectTypeControlId:
                return ControlSource.CONTROL_OBJECT_FROM_ID;
            case objectTypeControlDescription:
                return ControlSource.CONTROL_OBJECT_FROM_DESCRIPTION;
            case objectTypeHotspot:
                return ControlSource.HOTSPOT;
            default: throw new IllegalArgumentException("unknown object type "+id);
        }
    }

    public static int objectTypeToId(ControlSource objectType) {
        if (objectType == ControlSource.CONTROL_OBJECT_FROM_DESCRIPTION)
            return objectTypeControlDescription;
        else if (objectType == ControlSource.CONTROL_OBJECT_FROM_ID)
            return objectTypeControlId;
        else if (objectType == ControlSource.HOTSPOT)
            return objectTypeHotspot;
        else throw new IllegalArgumentException("unknown object type "+objectType);
    }
}
