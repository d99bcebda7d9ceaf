/*
 * The contract for probe events: read-only accessors for the event fields, access to secondary
 * events, binary serialization and a field-wise equality check. It extends Arguments, so payload
 * handling comes with every event, and raw Comparable, so events can be sorted.
 */
package com.torrenex.agent.base.event;

import com.torrenex.agent.base.interception.Arguments;
import com.torrenex.agent.base.flags.Descriptor;
import com.torrenex.agent.base.calltree.StateDefinition;
import com.torrenex.agent.base.util.collections.primitive.Cache;

import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ProbeEvent extends Arguments, Comparable {
    /**
     * Numeric event types, stored in the event's type field and written as a single byte.
     */
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_PLAIN = 1;
    public static final int TYPE_STRING = 2;
    public static final int TYPE_TIMING = 3;

    public static final int TYPE_MAX = 10;

	int getType();
	Object getDescriptor();
    long getThreadId();
    long getStartTime();
    long getDuration();
    /**
     * True for the exit half of a call, which BaseProbeEvent encodes as a negative call-tree id.
     */
    boolean isExit();
    int getThroughput();
    SecondaryEvent[] getSecondaryEvents();

    Object getAdditionalDataAt(int position);

    List collectSecondaryEvents(@Nullable EventLookup eventLookup);

    /**
     * timeBytes is a scratch buffer for the thread id encoding; null selects the fixed 8-byte
     * form.
     */
    void write(@NotNull DataOutput output, byte[] timeBytes, StateDefinition state, Cache<Descriptor> altDescriptors) throws IOException;

    boolean isEqualTo(@NotNull ProbeEvent secondaryEvent);
}
