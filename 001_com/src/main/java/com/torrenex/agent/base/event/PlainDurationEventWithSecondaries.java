/*
 * Adds storage for secondary events to PlainDurationEvent; readEvent builds it for DURATION_ONLY
 * headers with the enabled flag set, so secondaries read from the stream are kept.
 */
package com.torrenex.agent.base.event;

public class PlainDurationEventWithSecondaries extends PlainDurationEvent {
    private SecondaryEvent[] secondaryEvents;

    public PlainDurationEventWithSecondaries(final int protocolVersion) {
        super(protocolVersion);
    }

    @Override
    public SecondaryEvent[] getSecondaryEvents() {
        return secondaryEvents;
    }

    @Override
    public BaseProbeEvent setSecondaryEvents(final SecondaryEvent[] secondaryEvents) {
        this.secondaryEvents = secondaryEvents;
        return this;
    }
}
