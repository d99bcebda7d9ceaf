/*
 * A lightweight event nested under a primary event, built either from a Metric or from the stream.
 * It reuses the startTime field to hold a payload kind. getStartTime reports 0 and size() reports
 * 0, while writeFields still writes the raw startTime field.
 */
package com.torrenex.agent.base.event;

import com.torrenex.agent.base.flags.ObjectResolver;
import com.torrenex.agent.base.calltree.NodeHeader;
import com.torrenex.agent.base.metrics.Metric;
import com.torrenex.agent.base.util.collections.primitive.Dictionary;

import java.io.DataInput;
import java.io.IOException;

public class SecondaryEvent extends BaseProbeEvent {
    public SecondaryEvent(final int type, final Metric metric) {
        super(type);
        // The metric's kind is kept in startTime and read back through getPayloadType.
        startTime = metric.getKind();
        callTreeId = metric.getHitCount();
        threadId = metric.getTime();
        duration = metric.getTimeOfKind(4);
        descriptor = metric.getKeyObject();
    }

    /**
     * Reads its own type byte first, because readFields expects the stream to start at the
     * descriptor id.
     */
    public SecondaryEvent(final DataInput input, final Dictionary threadIds, final ObjectResolver resolver, final NodeHeader header, final int protocolVersion) throws IOException {
        type = input.readByte();
        readFields(input, threadIds, resolver, header, protocolVersion);
    }

    @Override
    public int size() {
        return 0;
    }

    public int getPayloadType() {
        // Narrows the stored long to int; serialized events carry the value in the start-time
        // slot.
        return (int) startTime;
    }

    @Override
    public long getStartTime() {
        return 0;
    }

    public String toString() {
        return "SecondaryEvent{" +
                "payloadType=" + getPayloadType() +
                ", type=" + type +
                ", descriptor=" + descriptor +
                ", callTreeId=" + callTreeId +
                ", threadId=" + threadId +
                ", duration=" + duration +
                '}';
    }

}
