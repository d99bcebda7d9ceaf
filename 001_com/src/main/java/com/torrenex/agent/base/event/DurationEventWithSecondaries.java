/*
 * Adds storage for secondary events to DurationEvent, so readFields and writeFields keep them
 * instead of dropping them; create picks it for recursive duration events that carry payloads.
 */
package com.torrenex.agent.base.event;

public class DurationEventWithSecondaries extends DurationEvent {
    private SecondaryEvent[] secondaryEvents;

    public DurationEventWithSecondaries(final int protocolVersion) {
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
