package com.torrenex.agent.base.calltree;

import com.torrenex.agent.base.api.probe.ControlSource;
import com.torrenex.agent.base.api.probe.MetricType;
import com.torrenex.agent.base.event.BaseProbeEvent;
import com.torrenex.agent.base.interception2.DataRecorder;
import com.torrenex.agent.base.metrics.Metric;
import com.torrenex.agent.base.util.collections.primitive.CounterStack;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Accumulates pending values per slot between flushes and pushes one summary per slot on each
 * flush.
 */
public class ProbeStats {
    private static int instanceCounter = 0;
    private TrackingInfo trackingInfo;
    private int id;
    private boolean written = false;
    private int timestamp;
    private CounterStack[] summaries;
    private int[] pendingValues;
    private int[] pendingCounts;

    public ProbeStats(TrackingInfo trackingInfo, ProbeDescriptor probeDescriptor) {
        // The counter is not synchronized, so ids are unique only if instances are created from
        // one thread at a time.
        this.id = ++instanceCounter;
        this.trackingInfo = trackingInfo;
        // Hotspot stats have four slots for TIMES (real, wait, block, net) or one otherwise; other
        // sources get one slot per meta name.
        if (trackingInfo.getObjectType() == ControlSource.HOTSPOT) {
            if (trackingInfo.getValueType() == MetricType.TIMES) {
                this.pendingValues = new int[4];
            } else {
                this.pendingValues = new int[1];
            }
        } else {
            this.pendingValues = new int[probeDescriptor.getMeta().getNames().length];
        }
        this.pendingCounts = new int[pendingValues.length];
        this.summaries = new CounterStack[pendingValues.length];
        for (int i = 0; i < summaries.length; i ++) {
            summaries[i] = new CounterStack();
        }
    }

    /**
     * Reads the layout produced by write: id, a flag for tracking info, timestamp, then summaries;
     * pending arrays are left null.
     */
    public ProbeStats(DataInput data, int version) throws IOException {
        this.id = data.readInt();
        this.trackingInfo = new TrackingInfo();
        if (data.readBoolean()) trackingInfo.read(data, version);
        this.timestamp = data.readInt();
        this.summaries = DataRecorder.readCounters(data);
    }

    /**
     * Write the stats to the data output
     * @param out the out to write to
     * @throws IOException if the data output has an exception
     */
    public synchronized void write(DataOutput out, boolean force) throws IOException {
        out.writeInt(id);
        // On a forced write the tracking info is sent only the first time; later forced writes
        // send the false flag and omit it.
        if (force && written) {
            out.writeBoolean(false);
        } else {
            written = true;
            out.writeBoolean(true);
            trackingInfo.write(out);
        }
        out.writeInt(timestamp);
        DataRecorder.writeCounters(out, summaries, force);
        // Clearing the timestamp after a forced write lets the next flush on an empty first stack
        // take a new one.
        if (force) timestamp = 0;
    }

    public synchronized void addMetric(Metric metric) {
        if (trackingInfo.getValueType() == MetricType.TIMES) {
            // Durations are truncated to int before adding, so large sums can overflow.
            pendingValues[0] += (int) metric.getRealTime();
            pendingCounts[0] += metric.getCount();
            pendingValues[1] += (int) metric.getWaitTime();
            pendingCounts[1] += metric.getCount();
            pendingValues[2] += (int) metric.getBlockTime();
            pendingCounts[2] += metric.getCount();
            pendingValues[3] += (int) metric.getNetTime();
            pendingCounts[3] += metric.getCount();
        } else {
            pendingValues[0] += metric.getCount();
        }
    }

    /**
     * Records the event value into this probe stats
     *
     * @param i the value index in the probe stats
     * @param event the event
     */
    public synchronized void recordEvent(int i, BaseProbeEvent event) {
        if (trackingInfo.getValueType() == MetricType.TIMES) {
            // Here i indexes the slot and must be below the slot count set in the constructor.
            pendingCounts[i]++;
            pendingValues[i] += (int) event.getDuration();
        } else if (trackingInfo.getValueType() == MetricType.THROUGHPUT) {
            pendingValues[i] += event.getThroughput();
        } else {
            pendingValues[i] ++;
        }
    }

    /**
     * Called to flush the values collected until now to the stack of summaries.
     * The timestamp is only taken while the first summary stack is still empty.
     * @param now the timestamp to keep if no summary has been recorded yet
     */
    public synchronized void flush(int now) {
        int count;
        // With four slots, real time 30 over count 3 pushes 10; a slot with count 0 pushes 0
        // instead of dividing by zero.
        if (summaries[0].size() == 0) timestamp = now;
        for (int i = 0; i < pendingValues.length; i++) {
            if (trackingInfo.getValueType() == MetricType.TIMES) {
                count = pendingCounts[i];
                if (count > 0) {
                    summaries[i].push(pendingValues[i] / count); // average values
                } else {
                    summaries[i].push(0);
                }
                pendingValues[i] = 0;
                pendingCounts[i] = 0;
            } else {
                summaries[i].push(pendingValues[i]);
                pendingValues[i] = 0;
            }
        }
    }
}
