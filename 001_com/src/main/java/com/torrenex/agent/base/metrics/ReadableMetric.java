/*
 * Metric whose fields can be filled from a stream in the layout that Metric.write produces. It
 * keeps its own kind, and a kind shifted below inactiveOffset marks it inactive while getKind
 * still reports the original kind. readFromWithKind reads that layout and then overwrites the
 * values with an array looked up in a Dictionary. copy makes an empty metric with the same kind
 * and key.
 */
package com.torrenex.agent.base.metrics;

import com.torrenex.agent.base.flags.ObjectResolver;
import com.torrenex.agent.base.stream.ExtendedDataInput;
import com.torrenex.agent.base.util.collections.primitive.Dictionary;

import java.io.DataInput;
import java.io.IOException;
import java.util.Collection;

/**
 * A metric that can be read from a stream.
 */
public class ReadableMetric extends Metric {
    /**
     * Holds the reported kind, or that kind plus inactiveOffset once negateHitCount has marked the
     * metric inactive.
     */
    protected int kind;

    public ReadableMetric() {
    }

    protected ReadableMetric(int kind, Object key) {
        // The times start at zero in realTime, and count starts at 0.
        this(kind, key, 0, kindOne, 0);
    }

    /**
     * @param timesKind one of the kindXxx constants
     */
    protected ReadableMetric(int kind, Object key, long time, int timesKind, int count) {
        super(key, time, timesKind, count);
        this.kind = kind;
    }

    public void readFrom(DataInput in, ObjectResolver resolver, int logVersion) throws IOException {
        kind = in.readShort();
        // from version 30 on, the key is written as an id
        if (logVersion >= 30) {
            // From log version 30, the key is resolved by the int id that Metric.write emits;
            // older logs carry the name as UTF text.
            key = resolver.getById(in.readInt());
        } else {
            key = resolver.getByName(in.readUTF());
        }
        count = in.readInt();
        // hitCount was widened to a long when written and is narrowed back here.
        hitCount = (int) in.readLong();
        time = in.readLong();
        realTime = in.readLong();
        waitTime = in.readLong();
        blockTime = in.readLong();
        netTime = in.readLong();
        timestamp = in.readLong();
    }

   /**
     * Overriden in subtypes
     */
    @Override
    public Collection<? extends LeafMetric> getChildren() {
        return null;
    }

    public void add(ReadableMetric snd) {
        // The times are added but the timestamp is kept, unlike Metric.add. This overload is
        // chosen only when the argument's static type is ReadableMetric.
        addScaled(snd, 1);
        count += snd.getCount();
    }
    
    public void subtract(ReadableMetric snd) {
        super.subtract(snd);
        count -= snd.getCount();
    }

    public void readFromWithKind(ExtendedDataInput in, Dictionary dict, ObjectResolver resolver, int logVersion) throws IOException {
        readFrom(in, resolver, logVersion); 
        // A size byte gives the pointer width, and the dictionary entry then replaces hitCount,
        // time, the four components and timestamp just read. Only kind, key and count from
        // readFrom remain.
        fromArray(dict.lookup(in.readPointerOfSize(in.readByte())));
    }

    @Override
    public int getKind() {
        // For example a stored kind of -10005 is inactive and reports -10005 - (-10000) = -5.
        return isInactive()?kind - inactiveOffset:kind;
    }

    @Override
    public void negateHitCount() {
        // Despite its name, this changes kind, not hitCount. A kind of -3 becomes -10003, so
        // isInactive turns true while getKind still gives -3; zero and positive kinds are
        // unchanged.
        if (kind < 0 && kind > inactiveOffset) {
            kind += inactiveOffset;
        }
    }

    @Override
    public boolean isInactive() {
        return kind < inactiveOffset;
    }

    @Override
    public boolean equals(Object obj) {
        // An active and an inactive metric are never equal, even with the same key, hitCount, time
        // and kind.
        return super.equals(obj) && ((ReadableMetric)obj).isInactive() == isInactive();
    }

    public ReadableMetric copy() {
        return new ReadableMetric(kind, getKeyObject());
    }
}
