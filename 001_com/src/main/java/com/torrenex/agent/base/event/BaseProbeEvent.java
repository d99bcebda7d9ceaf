/*
 * Holds the shared state of a probe event and converts it to and from a binary stream. readEvent
 * reads a type byte and picks a concrete subclass through create, then readFields fills fields in
 * the order writeFields emits them. Optional parts (call-tree count, throughput, arguments,
 * secondary events) pass through overridable hooks that discard data here, so each subclass keeps
 * only the parts it overrides. Arguments travel as tagged values ended by a zero byte.
 */
package com.torrenex.agent.base.event;

import com.torrenex.agent.base.interception.Arguments;
import com.torrenex.agent.base.interception.ValueKind;
import com.torrenex.agent.base.flags.Descriptor;
import com.torrenex.agent.base.flags.ErrorReporter;
import com.torrenex.agent.base.flags.ObjectResolver;
import com.torrenex.agent.base.calltree.AdditionalDataDescriptor;
import com.torrenex.agent.base.calltree.NodeHeader;
import com.torrenex.agent.base.calltree.StateDefinition;
import com.torrenex.agent.base.interception2.ProbeContext;
import com.torrenex.agent.base.util.collections.primitive.Cache;
import com.torrenex.agent.base.util.collections.primitive.Dictionary;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseProbeEvent implements ProbeEvent {
    protected int type = TYPE_UNKNOWN;
    protected Object descriptor;
    /**
     * The sign marks direction: a negative value is an exit event whose id is its magnitude, and
     * Integer.MAX_VALUE marks a sentinel.
     */
    protected int callTreeId;
    protected long threadId;
    protected long startTime;
    protected long duration;

    protected BaseProbeEvent() {
    }

    protected BaseProbeEvent(int type) {
        this.type = type;
    }

    /**
     * Replaces the descriptor with whatever the context's recorder resolves for name; returns this
     * so calls can be chained.
     */
    public BaseProbeEvent withDescriptor(final ProbeContext context, final String name) {
        descriptor = context.getRecorder().resolveKey(name);
        return this;
    }

    @Override
    public Object getDescriptor() {
        return descriptor;
    }

    public int getCallTreeId() {
        // Strips the exit sign, for example -42 gives 42; Integer.MIN_VALUE stays negative because
        // its negation overflows.
        return callTreeId < 0 ? - callTreeId : callTreeId;
    }

    @Override
    public boolean isExit() {
        return callTreeId < 0;
    }

    public void setCallTreeId(final int callTreeId) {
        this.callTreeId = callTreeId;
    }

    @Override
    public long getThreadId() {
        return threadId;
    }

    public void setThreadId(final long threadId) {
        this.threadId = threadId;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(final long startTime) {
        this.startTime = startTime;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    public void setDuration(final long duration) {
        this.duration = duration;
    }

    /**
     * No payload at this level; write passes this null to writeArguments, which then emits only
     * the terminator byte.
     */
    public Object[] getAdditionalData() {
        return null;
    }

    @Override
    public Object getAdditionalDataAt(final int position) {
        return null;
    }

    @Override
    public Arguments withArguments(final Object[] payload) {
        return this;
    }

    @Override
    public int getThroughput() {
        return 0;
    }

    @Override
    public List collectSecondaryEvents(@Nullable final EventLookup eventLookup) {
        // Uses the raw field, exit sign included, as the lookup key; a null lookup gives an
        // immutable empty list.
        return eventLookup != null ? eventLookup.listEvents(callTreeId) : Collections.<SecondaryEvent>emptyList();
    }

    public BaseProbeEvent setThroughput(final int throughput) {
        // No-op hook, so the throughput value read by readFields is dropped unless a subclass
        // overrides this.
        return this;
    }

    @Override
    public int getType() {
        return type;
    }

    /**
     * No-op hook for the count read right after the descriptor id; subclasses that report it
     * through size() override this.
     */
    public void setCallTreeCount(final int value) {
    }

    @Override
    public SecondaryEvent[] getSecondaryEvents() {
        return null;
    }

    public BaseProbeEvent setSecondaryEvents(final SecondaryEvent[] secondaryEvents) {
        return this;
    }

    public Descriptor getDescriptor2() {
        // Gives the descriptor only when it is a Descriptor; any other resolved key yields null,
        // which writeFields encodes as index 0.
        return descriptor instanceof Descriptor ? (Descriptor)descriptor : null;
    }

    /**
     * Expects the stream positioned just after the type byte; the caller reads that byte first.
     */
    protected void readFields(final DataInput input, final Dictionary threadIds, final ObjectResolver resolver, final NodeHeader header, final int protocolVersion) throws IOException {
        descriptor = resolver.getById(input.readInt());
        setCallTreeCount(input.readInt());
        callTreeId = input.readInt();
        // Length prefix for the thread id: 4 reads an int and 8 reads a long; any other value
        // reads no bytes and leaves threadId as it was.
        final int i = input.readByte();
        if (i == 4) {
            threadId = input.readInt();
        } else if (i == 8) {
            threadId = input.readLong();
        }
        // With a dictionary, the value read is treated as an encoded key and replaced by the
        // decoded thread id.
        if (threadIds != null) {
            threadId = threadIds.decode(threadId);
        }
        startTime = input.readLong();
        duration = input.readLong();
        setThroughput(input.readInt());
        // The header's item count sizes the argument array; see readArguments for the tag
        // handling.
        withArguments(readArguments(input, header.getItemCount()));
        // Secondary events are present only from protocol version 0x20. A count of zero or less
        // leaves them unset. Each SecondaryEvent reads its own type byte and then recurses into
        // readFields.
        if (protocolVersion >= 0x20) {
            final int secondaryCount = input.readInt();
            if (secondaryCount > 0) {
                final List<SecondaryEvent> secondary = new ArrayList<SecondaryEvent>();
                for (int j = 0; j < secondaryCount; j++) {
                    secondary.add(new SecondaryEvent(input, threadIds, resolver, header, protocolVersion));
                }
                setSecondaryEvents(secondary.toArray(new SecondaryEvent[secondary.size()]));
            }
        }
    }

    public static BaseProbeEvent readEvent(final DataInput input, final Dictionary threadIds, final ObjectResolver resolver, final NodeHeader header, final int protocolVersion) throws IOException {
        // payloads is always false here, so only plain variants are built; for example,
        // DURATION_ONLY with the header enabled yields PlainDurationEventWithSecondaries.
        BaseProbeEvent event = create(input.readByte(), header.isEnabled(), header.getType(), false);
        event.readFields(input, threadIds, resolver, header, protocolVersion);
        return event;
    }

    /**
     * Picks the class from three flags, with EventType compared by identity. For example,
     * THROUGHPUT with payloads true and recursive false gives ThroughputEvent. recursive is
     * accepted only with DURATION_ONLY; otherwise, or for any other EventType,
     * IllegalArgumentException is thrown.
     */
    public static BaseProbeEvent create(final int type, final boolean recursive, final EventType eventType, final boolean payloads) {
        BaseProbeEvent event;
	    if (eventType == EventType.DURATION_ONLY) {
            if (recursive) {
                event = payloads ? new DurationEventWithSecondaries(type) : new PlainDurationEventWithSecondaries(type);
            } else {
                event = payloads ? new DurationEvent(type) : new PlainDurationEvent(type);
            }
        } else if (eventType == EventType.THROUGHPUT) {
            if (recursive) {
                throw new IllegalArgumentException("only duration events with secondary data");
            }
            event = payloads ? new ThroughputEvent(type) : new PlainThroughputEvent(type);
        } else if (eventType == EventType.FLEXIBLE) {
            if (recursive) {
                throw new IllegalArgumentException("only duration events with secondary data");
            }
            event = payloads ? new FlexibleDurationEvent(type) : new PlainFlexibleEvent(type);
        } else {
            throw new IllegalArgumentException("unknown type " + eventType);
        }
        return event;
    }

    @Override
    public void write(@NotNull final DataOutput output, final byte[] epoch, final StateDefinition globalDef, final Cache<Descriptor> altDescriptors) throws IOException {
        // Serializes with the event's own type, duration and additional data.
        writeFields(type, duration, getAdditionalData(), output, epoch, globalDef, altDescriptors);
    }

    /**
     * Writes the layout readFields expects after readEvent's type byte: type, descriptor index,
     * size(), raw callTreeId, length-prefixed thread id, start time, duration, throughput,
     * arguments, then secondary count and each secondary in full. Taking type, duration and
     * payload as parameters lets callers write values other than the stored ones.
     */
    public void writeFields(final int type, final long duration, final Object[] payload, @NotNull final DataOutput output, final byte[] epoch, final StateDefinition globalDef,
            final Cache<Descriptor> altDescriptors) throws IOException {
        output.writeByte(type);
        final Descriptor descriptor2 = getDescriptor2();
        output.writeInt(descriptor2 == null ? 0 : descriptor2.getIndex());
        // Stores each written Descriptor in the cache under the same index that was just written.
        if (altDescriptors != null && descriptor2 != null) {
            altDescriptors.put(descriptor2.getIndex(), descriptor2);
        }
        output.writeInt(size());
        output.writeInt(callTreeId);
        // With a buffer, ErrorReporter.encodeLong fills it and returns the byte count that
        // prefixes the bytes; without one, the fixed 8-byte form is used. readFields decodes only
        // prefixes 4 and 8.
        if (epoch != null) {
            final int length = ErrorReporter.encodeLong(epoch, threadId);
            output.write(length);
            output.write(epoch, 0, length);
        } else {
            output.write(0x08);
            output.writeLong(threadId);
        }
        output.writeLong(startTime);
        output.writeLong(duration);
        output.writeInt(getThroughput());
        writeArguments(output, globalDef == null ? null : globalDef.getEntries(), payload);
        final SecondaryEvent[] secondary = getSecondaryEvents();
        // A null array is written as count 0, like an empty one; on reading, both leave the
        // secondaries unset.
        if (secondary == null) {
            output.writeInt(0);
        } else {
            output.writeInt(secondary.length);
            for (final SecondaryEvent event : secondary) {
                event.write(output, epoch, globalDef, altDescriptors);
            }
        }
    }

    /**
     * Writes one tagged entry per descriptor, not per value. A slot past the end of value, or a
     * value whose runtime class does not match the declared kind, is written as tag byte 1 with no
     * body. For example, kinds [INT, STRING] with values {5} write the INT tag and 5, then 1, then
     * the 0 terminator. If descriptors or value is null, only the terminator is written.
     */
    public static void writeArguments(final DataOutput output, final List descriptors, final Object[] value) throws IOException {
        if (descriptors != null && value != null) {
            for (int i = 0; i < descriptors.size(); i++) {
                final AdditionalDataDescriptor descriptor = (AdditionalDataDescriptor)descriptors.get(i);
                final ValueKind dataType = descriptor.getDataType();
                Object itemValue = null;
                if (value.length > i) {
                    itemValue = value[i];
                }
                if ((dataType == ValueKind.OBJECT || dataType == ValueKind.STRING || dataType == ValueKind.INTERNED_STRING) && itemValue != null) {
                    output.writeByte(AdditionalDataDescriptor.toTypeId(dataType));
                    String text;
                    try {
                        text = itemValue.toString();
                    } catch (final Throwable e) {
                        text = "[exception in toString()]";
                    }
                    Descriptor.writeSafeUTF(output, text);
                } else if (dataType == ValueKind.BOOLEAN && itemValue instanceof Boolean) {
                    output.writeByte(AdditionalDataDescriptor.toTypeId(dataType));
                    output.writeBoolean(((Boolean)itemValue).booleanValue());
                } else if (dataType == ValueKind.INT && itemValue instanceof Integer) {
                    output.writeByte(AdditionalDataDescriptor.toTypeId(dataType));
                    output.writeInt(((Integer)itemValue).intValue());
                } else if (dataType == ValueKind.LONG && itemValue instanceof Long) {
                    output.writeByte(AdditionalDataDescriptor.toTypeId(dataType));
                    output.writeLong(((Long)itemValue).longValue());
                } else if (dataType == ValueKind.FLOAT && itemValue instanceof Float) {
                    output.writeByte(AdditionalDataDescriptor.toTypeId(dataType));
                    output.writeFloat(((Float)itemValue).floatValue());
                } else if (dataType == ValueKind.DOUBLE && itemValue instanceof Double) {
                    output.writeByte(AdditionalDataDescriptor.toTypeId(dataType));
                    output.writeDouble(((Double)itemValue).doubleValue());
                } else {
                    output.writeByte(1);
                }
            }
        }
        output.writeByte(0x00);
    }

    /**
     * Reads tagged values until a 0 tag. The itemCount-sized array is created only on the first
     * non-zero tag, so an empty list returns null. Tags outside the switch, such as 1, consume no
     * bytes and leave that slot null. A negative itemCount, or more entries than itemCount, throws
     * IOException.
     */
    public static Object[] readArguments(final DataInput input, final int itemCount) throws IOException {
        Object[] arguments;
        int i = input.readByte();
        arguments = null;
        int position = 0;
        while (i != 0) {
            if (arguments == null) {
                if (itemCount < 0) {
                    throw new IOException("invalid item count " + itemCount);
                }
                arguments = new Object[itemCount];
            }
            if (position >= arguments.length) {
                throw new IOException("more arguments than the expected " + itemCount);
            }
            switch (i) {
            case 0x02:
            case 0x03:
                arguments[position] = input.readUTF();
                break;
            case 0x04:
                arguments[position] = input.readUTF().intern();
                break;
            case 0x06:
                arguments[position] = input.readInt();
                break;
            case 0x07:
                arguments[position] = input.readLong();
                break;
            case 0x08:
                arguments[position] = input.readFloat();
                break;
            case 0x09:
                arguments[position] = input.readDouble();
                break;
            }
            position++;
            i = input.readByte();
        }
        return arguments;
    }

    public void setType(final byte type) {
        this.type = type;
    }

    /**
     * Reports size() under the label "id".
     */
    public String toString() {
        return "BaseProbeEvent{" +
                "type=" + type +
                ", id=" + size() +
                ", descriptor=" + descriptor +
                ", callTreeId=" + callTreeId +
                ", threadId=" + threadId +
                ", startTime=" + startTime +
                ", duration=" + duration +
                ", throughput=" + getThroughput() +
                ", additionalData=" + Arrays.toString(getAdditionalData()) +
                ", secondary=" + Arrays.toString(getSecondaryEvents()) +
                '}';
    }

    /**
     * Compares type, raw callTreeId (exit sign included), thread id, start time and descriptor;
     * duration, payload and secondaries are not compared.
     */
    public boolean isEqualTo(@NotNull final ProbeEvent obj) {
        if (this == obj) return true;
        if (!(obj instanceof BaseProbeEvent)) return false;

        final BaseProbeEvent that = (BaseProbeEvent) obj;

        if (type != that.type) return false;
        if (callTreeId != that.callTreeId) return false;
        if (threadId != that.threadId) return false;
        if (startTime != that.startTime) return false;
        if (descriptor != null ? !descriptor.equals(that.descriptor) : that.descriptor != null) {
            return false;
        }

        return true;
    }

    /**
     * Unlike isEqualTo, also mixes in duration; each long is folded to an int by XOR-ing its high
     * and low halves.
     */
    public int hashCode() {
        int result = type;
        result = 31 * result + (descriptor != null ? descriptor.hashCode() : 0);
        result = 31 * result + callTreeId;
        result = 31 * result + (int) (threadId ^ (threadId >>> 32));
        result = 31 * result + (int) (startTime ^ (startTime >>> 32));
        result = 31 * result + (int) (duration ^ (duration >>> 32));
        return result;
    }

    @Override
    public int compareTo(@NotNull final Object obj) {
        final long delta = startTime - ((BaseProbeEvent)obj).startTime;
        return delta > 0 ? 1 : delta < 0 ? -1 : 0;
    }

    public boolean isSentinel() {
        return callTreeId == Integer.MAX_VALUE;
    }
}
