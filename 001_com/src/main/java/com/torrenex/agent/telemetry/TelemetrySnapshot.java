/*
 * Holds one telemetry result as read back from the stream produced by
 * TelemetryCollector.writeTelemetry, field by field in the same order. Writing is not symmetric:
 * write ignores these fields and streams the collector singleton's live data, so a snapshot only
 * carries read values.
 */
package com.torrenex.agent.telemetry;

import com.torrenex.agent.result.BaseResult;
import com.torrenex.agent.result.LogMessage;
import com.torrenex.agent.serialization.ProtocolContext;
import com.torrenex.agent.serialization.ProtocolVersion;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TelemetrySnapshot extends BaseResult {
    public static final int FORMAT_VERSION = 2;

    /**
     * Caps the first allocation for a probe's values, so a large count on the wire does not
     * allocate its whole array before any data arrives.
     */
    static final int MAX_ENTRIES = 100;

    private long totalMemory;

    private long freeMemory;

    private long maxMemory;

    private long systemCpuTime;

    private long processCpuTime;

    private long threadCount;

    private List<AdditionalData> probes = new ArrayList();

    private final Map<String, long[]> probeValues = new HashMap();

    private final List<LogMessage> messages = new ArrayList();

    @Override
    public void read(ProtocolContext context, DataInputStream stream) throws IOException {
        while (stream.readBoolean()) {
            AdditionalData data = new AdditionalData(stream, context);
            this.probes.add(data);
        }
        this.totalMemory = stream.readLong();
        this.freeMemory = stream.readLong();
        if (context.supports(ProtocolVersion.V6)) {
            this.maxMemory = stream.readLong();
        } else {
            // Older protocols send no maximum, so Long.MAX_VALUE stands for no limit.
            this.maxMemory = Long.MAX_VALUE;
        }
        this.systemCpuTime = stream.readLong();
        this.processCpuTime = stream.readLong();
        this.threadCount = stream.readLong();
        while (stream.readBoolean()) {
            String name = stream.readUTF();
            int count = stream.readInt();
            // A negative count is rejected, since it would make the array size negative below.
            if (count < 0)
                throw new IOException("invalid value count " + count);
            long[] values = new long[Math.min(count, MAX_ENTRIES)];
            for (int index = 0; index < count; index++) {
                if (index == values.length)
                    values = Arrays.copyOf(values, (int) Math.min((long) count, values.length * 2L));
                values[index] = stream.readLong();
            }
            this.probeValues.put(name, values);
        }
        while (stream.readBoolean()) {
            LogMessage message = new LogMessage();
            message.read(context, stream);
            this.messages.add(message);
        }
    }

    @Override
    public void write(ProtocolContext context, DataOutputStream stream) throws IOException {
        // Delegates to the collector, so the output reflects current collector state, not this
        // object's fields.
        TelemetryCollector.getInstance().writeTelemetry(context, stream);
    }

    public List<LogMessage> getMessages() {
        return this.messages;
    }

    public long getTotalMemory() {
        return this.totalMemory;
    }

    public long getFreeMemory() {
        return this.freeMemory;
    }

    public long getMaxMemory() {
        return this.maxMemory;
    }

    public long getSystemCpuTime() {
        return this.systemCpuTime;
    }

    public long getProcessCpuTime() {
        return this.processCpuTime;
    }

    public long getThreadCount() {
        return this.threadCount;
    }

    public Map<String, long[]> getProbeValues() {
        return this.probeValues;
    }

    public List<AdditionalData> getProbes() {
        return this.probes;
    }
}
