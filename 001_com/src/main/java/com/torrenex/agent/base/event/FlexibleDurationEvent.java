/*
 * A DurationEvent that keeps the array passed to withArguments by reference and returns it as
 * additional data, so writeFields serializes it; getAdditionalDataAt gives null when there is no
 * payload or the position is past the end.
 */
package com.torrenex.agent.base.event;

import com.torrenex.agent.base.interception.Arguments;

public class FlexibleDurationEvent extends DurationEvent {
    private Object[] payload;

    FlexibleDurationEvent(final int protocolVersion) {
        super(protocolVersion);
    }

    @Override
    public Arguments withArguments(final Object[] payload) {
        this.payload = payload;
        return this;
    }

    @Override
    public Object[] getAdditionalData() {
        return payload;
    }

    @Override
    public Object getAdditionalDataAt(final int position) {
        return payload != null && payload.length > position ? payload[position] : null;
    }
}
