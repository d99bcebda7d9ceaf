package com.torrenex.agent.base.complexity;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * One point of the curve: input value, total time in microseconds, and call count. The timestamp
 * field holds the input value or the bucket start.
 */
public class DataPoint {
    long timestamp;
    long totalTime;
    int count;

    DataPoint(final long timestamp) {
        this.timestamp = timestamp;
    }

    DataPoint(final long timestamp, ComplexityConfiguration.Accumulator accumulator) {
        this.timestamp = timestamp;
        // Nanoseconds are converted to microseconds by integer division.
        this.totalTime = accumulator.total / 1000;
        this.count = accumulator.count;
    }

    /**
     * The version is accepted but does not change the layout.
     */
    DataPoint(final DataInput dataInput, int version) throws IOException {
        timestamp = dataInput.readLong();
        totalTime = dataInput.readLong();
        count = dataInput.readInt();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getCount() {
        return count;
    }

    public long getTotalTime() {
        return totalTime;
    }

    void accumulate(ComplexityConfiguration.Accumulator accumulator) {
        this.count += accumulator.count;
        // Each accumulator is truncated separately, so many tiny totals can add up to less than
        // their true sum.
        this.totalTime += accumulator.total / 1000;
    }

    void write(DataOutput dataOutput) throws IOException {
        dataOutput.writeLong(timestamp);
        dataOutput.writeLong(totalTime);
        dataOutput.writeInt(count);
    }

    @Override
    public String toString() {
        return timestamp + ": " + totalTime + " / " + count;
    }
}
