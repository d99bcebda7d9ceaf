/*
 * A DurationEvent that stores the throughput value instead of dropping it, so readFields and
 * writeFields carry it through.
 */
package com.torrenex.agent.base.event;

public class ThroughputEvent extends DurationEvent {
    private int throughput;

    ThroughputEvent(final int protocolVersion) {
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
