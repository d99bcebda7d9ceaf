/*
 * The minimal event: it keeps the call-tree count that readFields reads and reports it as size(),
 * which writeFields emits after the descriptor index.
 */
package com.torrenex.agent.base.event;

public class PlainDurationEvent extends BaseProbeEvent {
    private int callTreeCount;

    PlainDurationEvent(final int protocolVersion) {
        super(protocolVersion);
    }

    @Override
    public int size() {
        return callTreeCount;
    }

    @Override
    public void setCallTreeCount(final int value) {
        callTreeCount = value;
    }
}
