/*
 * Decodes one telemetry record from the fields Telemetry.write emits after its leading true flag:
 * type, name and value, and from protocol V2 on an optional TelemetryFormat that follows a
 * presence boolean.
 */
package com.torrenex.agent.telemetry;

import com.torrenex.agent.serialization.ProtocolContext;
import com.torrenex.agent.serialization.ProtocolVersion;
import com.torrenex.annotation.MetricFormat;

import java.io.DataInput;
import java.io.IOException;

public class AdditionalData {

    private int type;
    private String name;
    private long value;
    /**
     * Stays null when the peer is older than V2 or when the sender wrote false for the flag.
     */
    private MetricFormat format;

    public AdditionalData(DataInput is, ProtocolContext context) throws IOException {
        type = is.readInt();
        name = is.readUTF();
        value = is.readLong();
        // The format flag and body exist only from protocol V2 on and must be read in exactly the
        // order Telemetry.write emits them.
        if (context.supports(ProtocolVersion.V2)) {
            if (is.readBoolean()) {
                format = new TelemetryFormat(is, context);
            }
        }
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public long getValue() {
        return value;
    }

    public MetricFormat getFormat() {
        return format;
    }

    @Override
    public String toString() {
        return "AdditionalData{" +
                "type=" + type +
                ", name='" + name + '\'' +
                ", value=" + value +
                ", format=" + format +
                '}';
    }
}
