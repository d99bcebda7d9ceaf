/*
 * Accumulates a count of end-user transactions and their summed duration, and carries both over
 * the protocol as two longs.
 */
package com.torrenex.agent.result;

import com.torrenex.agent.serialization.ProtocolContext;
import com.torrenex.agent.serialization.ProtocolMessage;
import com.torrenex.agent.serialization.ProtocolVersion;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class EndUserTransactionStats implements ProtocolMessage {

    /**
     * Average duration is duration / count; e.g. record(30) then record(50) leaves count 2,
     * duration 80, average 40.
     */
    protected long count;
    protected long duration;

    public void record(long duration) {
        count++;
        this.duration += duration;
    }

    public void reset() {
        count = 0;
        duration = 0;
    }

    public long getCount() {
        return count;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Adds the other instance's totals without changing it; other must not be null.
     */
    public void merge(EndUserTransactionStats other) {
        count += other.count;
        duration += other.duration;
    }

    /**
     * Adds pre-aggregated totals, e.g. add(3, 120) counts three transactions totalling 120.
     */
    public void add(long count, long duration) {
        this.count += count;
        this.duration += duration;
    }

    @Override
    public void read(ProtocolContext context, DataInputStream dIn) throws IOException {
        count = dIn.readLong();
        duration = dIn.readLong();
    }

    @Override
    public void write(ProtocolContext context, DataOutputStream dOut) throws IOException {
        dOut.writeLong(count);
        dOut.writeLong(duration);
    }

    @Override
    public ProtocolVersion getProtocolRequirement() {
        return ProtocolVersion.V1;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("AgentEndUserTransaction{");
        sb.append("count=").append(count);
        sb.append(", duration=").append(duration);
        sb.append('}');
        return sb.toString();
    }
}
