/*
 * Serializes a list of sample records as a count, each record, and a trailing nanosecond timestamp
 * taken from the sender's clock at write time.
 */
package com.torrenex.agent.result;

import com.torrenex.agent.calltree.SamplerThread;
import com.torrenex.agent.serialization.ProtocolContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SampleBatch extends BaseResult {

    private long timestampNanos;
    private List<SampleRecord> samples = new ArrayList<SampleRecord>();

    public long getTimestampNanos() {
        return timestampNanos;
    }

    public List<SampleRecord> getSamples() {
        return samples;
    }

    public void setSamples(List<SampleRecord> newSamples) {
        this.samples = newSamples;
    }

    @Override
    public void read(ProtocolContext context, DataInputStream dIn) throws IOException {
        // Appends decoded records to the current list rather than replacing it, so reading into a
        // reused batch accumulates.
        int count = dIn.readInt();
        for (int i = 0; i < count; i++) {
            SampleRecord entry = new SampleRecord();
            entry.read(context, dIn);
            samples.add(entry);
        }
        timestampNanos = dIn.readLong();
    }

    @Override
    public void write(ProtocolContext context, DataOutputStream dOut) throws IOException {
        // Writing clears the sampler singleton's pending state before the records are encoded.
        SamplerThread.getInstance().clearPending();
        int count = samples.size();
        dOut.writeInt(count);
        for (SampleRecord entry : samples) {
            entry.write(context, dOut);
        }
        // The value sent is System.nanoTime() at write, not timestampNanos; the reader stores it
        // in timestampNanos.
        dOut.writeLong(System.nanoTime());
    }
}
