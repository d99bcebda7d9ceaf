/*
 * A PlainDurationEvent that stores the throughput value instead of dropping it, so readFields and
 * writeFields carry it through.
 */
package com.torrenex.agent.base.event;

public class PlainThroughputEvent extends PlainDurationEvent {
    private int throughput;

    PlainThroughputEvent(final int protocolVersion) {
        super(protocolVersion);
    }

    @Override
    public int getThroughput() {
        return throughput;
    }

    @Override
    public BaseProbeEvent setThroughput(final int throughput) {
        this.throughput = throughput;
        return this;
    }
}
