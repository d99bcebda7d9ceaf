/*
 * A PlainDurationEvent that keeps the withArguments array by reference as its additional data, so
 * a read payload round-trips through writeFields; out-of-range positions give null.
 */
package com.torrenex.agent.base.event;

import com.torrenex.agent.base.interception.Arguments;

public class PlainFlexibleEvent extends PlainDurationEvent {
    private Object[] payload;

    PlainFlexibleEvent(final int protocolVersion) {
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
