/*
 * Holds one measured node: a key, usually a Descriptor, a hit count and a time, four time
 * components (real, wait, block, net), a timestamp and a count of merged samples. add, addScaled,
 * subtract and scale change only the components, the timestamp and the count. equals and hashCode
 * rest on key text, hitCount, time and kind, so a metric stored in a hash map stays findable while
 * it is summed. write and writeWithChildren emit the layout that ReadableMetric.readFrom parses.
 */
package com.torrenex.agent.base.metrics;

import com.torrenex.agent.base.flags.Descriptor;
import com.torrenex.agent.base.flags.ErrorReporter;
import com.torrenex.agent.base.probe.SpanHandle;
import com.torrenex.agent.base.interception2.ProbeContext;
import com.torrenex.agent.base.interception.InterceptionContext;
import com.torrenex.agent.base.interception.Span;

import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

public class Metric implements Span, Serializable, Cloneable {
    /**
     * ReadableMetric and StreamableMetric shift a negative kind by this amount to mark the metric
     * inactive, and getKind shifts it back.
     */
    protected static final int inactiveOffset = -10000;

    public static final int maxValue = Integer.MAX_VALUE;

    /**
     * A hitCount equal to this value makes isSpecial true, and CompositeMetric.addChild then drops
     * the metric.
     */
    public static final int specialValue = Integer.MAX_VALUE - 1;


    /**
     * Shared scratch buffer for writeWithChildren; being static, it is used only while holding its
     * own lock.
     */
    private static byte[] buffer = new byte[8];
    public static final int kindZero = 0;
    /**
     * kindOne to kindFive select time components in getTimeOfKind and setTimeOfKind; kindZero is
     * the kind that a plain Metric reports.
     */
    public static final int kindOne = 1;
    public static final int kindTwo = 2;
    public static final int kindThree = 3;
    public static final int kindFour = 4;
    public static final int kindFive = 5;
    public static final int kindSix = 6;
    public static final int kindSeven = 7;
    /**
     * hitCount and time are never touched by add, subtract or scale, and they take part in equals
     * and hashCode.
     */
    protected int hitCount;
    protected long time, realTime, waitTime, blockTime, netTime;
    protected long timestamp;
    /**
     * A new metric counts as one sample until add sums the counts.
     */
    protected int count = 1;
    protected Object key;

    public Metric() {
    }

    public Metric(Object descriptorOrKey) {
        this.key = descriptorOrKey;
    }

    public Metric(InterceptionContext ctx, String nodeName) {
        bind(ctx, nodeName);
    }

    /**
     * Stores time in the one component selected by kind. An unknown kind throws from
     * setTimeOfKind.
     */
    protected Metric(Object key, long time, int kind, int count) {
        this(key);
        setTimeOfKind(kind, time);
        this.count = count;
    }

    public void setHitCount(int hitCount) {
        this.hitCount = hitCount;
    }

    public void setTime(long executionTime) {
        this.time = executionTime;
    }

    public void setRealTime(long realTimeMillis) {
        this.realTime = realTimeMillis;
    }

    public void setWaitTime(long waitTimeMillis) {
        this.waitTime = waitTimeMillis;
    }

    public void setBlockTime(long blockTimeMillis) {
        this.blockTime = blockTimeMillis;
    }

    public void setNetTime(long netTimeNanos) {
        this.netTime = netTimeNanos;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getHitCount() {
        return hitCount;
    }

    public long getTime() {
        return time;
    }

    public long getRealTime() {
        return realTime;
    }

    public long getWaitTime() {
        return waitTime;
    }

    public long getBlockTime() {
        return blockTime;
    }

    public long getNetTime() {
        return netTime;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * kindFour sums all four components; for example real 10, wait 2, block 3 and net 5 give 20.
     * kindZero and any unknown kind give 0.
     */
    public final long getTimeOfKind(int kind) {
        switch (kind) {
            case kindOne:
                // real time
                return getRealTime();
            case kindTwo:
                // wait time
                return getWaitTime();
            case kindThree:
                // block time
                return getBlockTime();
            case kindFour:
                // total time
                return getRealTime() + getWaitTime() + getBlockTime() + getNetTime();
            case kindFive:
                // network time
                return getNetTime();
            default:
                return 0;
        }
    }

    /**
     * kindFour writes only realTime. A later getTimeOfKind(kindFour) returns the same value only
     * while wait, block and net are zero.
     */
    private void setTimeOfKind(int kind, long time) {
        switch (kind) {
            case kindOne:
                // real time
                realTime = time;
                return;
            case kindTwo:
                // wait time
                waitTime = time;
                return;
            case kindThree:
                // block time
                blockTime = time;
                return;
            case kindFour:
                // total time
                realTime = time;
                return;
            case kindFive:
                // network time
                netTime = time;
                return;
            default:
                // Unlike the getter, which returns 0 for an unknown kind, the setter rejects it,
                // kindZero included.
                throw new IllegalArgumentException(String.valueOf(kind));
        }
    }

    @Override
    public String toString() {
        return "type: " + getKind() + ", descr: " + getName() + ", count: " + getCount() + ", "
                + "ct: " + getHitCount() + ", tm: " + getTime() + ", r: " + getRealTime() + ", w: " + getWaitTime()
                + ", b: " + getBlockTime() + ", n: " + getNetTime() + ", ts: " + getTimestamp();
    }

    /**
     * The timestamp is not regarded.
     */
    public void subtract(Metric snd) {
        // count, hitCount, time and timestamp are left as they are.
        realTime -= snd.realTime;
        waitTime -= snd.waitTime;
        blockTime -= snd.blockTime;
        netTime -= snd.netTime;
    }

    public void addScaled(Metric metric, double factor) {
        // The compound assignment casts the whole sum back to long, so fractions are cut toward
        // zero: 0 plus 7 × 0.5 gives 3.
        realTime += metric.realTime * factor;
        waitTime += metric.waitTime * factor;
        blockTime += metric.blockTime * factor;
        netTime += metric.netTime * factor;
    }

    /**
     * Copies the times and the timestamp of snd into this
     */
    public final void copyFrom(Metric snd) {
        // count, hitCount, time and key are not copied.
        realTime = snd.realTime;
        waitTime = snd.waitTime;
        blockTime = snd.blockTime;
        netTime = snd.netTime;
        timestamp = snd.timestamp;
    }

    /**
     * count is not regarded
     */
    public final void diffFrom(Metric snd, boolean forceAbsolute) {
        // Either branch leaves the newer values minus the older ones. This at timestamp 100 with
        // realTime 40, and snd at 200 with 90, gives 50. The timestamp itself is not changed.
        if (snd.getTimestamp() > getTimestamp()) {
            realTime = snd.realTime - realTime;
            waitTime = snd.waitTime - waitTime;
            blockTime = snd.blockTime - blockTime;
            netTime = snd.netTime - netTime;
        } else {
            realTime -= snd.realTime;
            waitTime -= snd.waitTime;
            blockTime -= snd.blockTime;
            netTime -= snd.netTime;
        }
        if (forceAbsolute) {
            // With forceAbsolute, hitCount and time take snd's values instead of being
            // differenced.
            hitCount = snd.hitCount;
            time = snd.time;
        }

    }

    /**
     * Overriden in subtypes
     */
    public Collection<? extends Metric> getChildren() {
        return null;
    }

    public int getKind() {
        return kindZero;
    }

    public final int getCount() {
        return count;
    }

    public Descriptor getNode() {
        return (key instanceof Descriptor) ? (Descriptor) key : null;
    }

    /**
     * Fixed layout: short kind, int node id (0 when the key is not a Descriptor, null included, as
     * only descriptors have an id the reader can resolve), int count, then seven longs; hitCount
     * is widened to a long.
     */
    public void write(DataOutput out) throws IOException {
        // For logVersion 30 and up, ReadableMetric.readFrom reads the fields back in this order.
        out.writeShort(getKind());
        out.writeInt(getNode() == null ? 0 : getNode().getIndex());
        out.writeInt(count);

        out.writeLong(hitCount);
        out.writeLong(time);

        out.writeLong(realTime);
        out.writeLong(waitTime);
        out.writeLong(blockTime);
        out.writeLong(netTime);

        out.writeLong(timestamp);
    }

    public void scale(double factor) {
        // As in addScaled, each product is cut to a long, so scaling by 0.5 turns 7 into 3.
        realTime *= factor;
        waitTime *= factor;
        blockTime *= factor;
        netTime *= factor;
    }

    /**
     * Accumulates into this: this += snd 
     */
    public void add(Metric snd) {
        // The timestamp becomes snd's, even when snd is older, and counts add, for example 2 + 3 =
        // 5.
        realTime += snd.realTime;
        waitTime += snd.waitTime;
        blockTime += snd.blockTime;
        netTime += snd.netTime;
        timestamp = snd.timestamp;
        count += snd.count;
    }

    /**
     * Thread-safe version of add.
     */
    public void addSync(Metric snd) {
        // Only the receiver is locked; snd is read without a lock, and a plain add on this metric
        // does not wait for this block.
        synchronized (this) {
            realTime += snd.realTime;
            waitTime += snd.waitTime;
            blockTime += snd.blockTime;
            netTime += snd.netTime;
            timestamp = snd.timestamp;
            count += snd.count;
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Two metrics match on key text, hitCount, time and kind; times, timestamp and count are
        // ignored.
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Metric)) {
            return false;
        }
        Metric snd = (Metric) obj;
        if (!sameDescriptor(snd)) {
            return false;
        }
        return (hitCount == snd.hitCount) && (time == snd.time) && (getKind() == snd.getKind());
    }

    protected boolean sameDescriptor(Metric snd) {
        // Null keys match only null keys, and a key whose toString is null matches only another
        // such key.
        if (key == null) {
            return snd.key == null;
        }
        if (key.toString() == null) {
            return (snd.key != null) && (snd.key.toString() == null);
        }
        return (snd.key != null) && (key.toString().equals(snd.key.toString()));
    }

    @Override
    public int hashCode() {
        // hashCode uses the same key text, hitCount, time and kind as equals, so equal metrics
        // hash alike.
        return 29 * (29 * (29 * (key == null || key.toString() == null ? 0 : key.toString().hashCode()) + hitCount)
                + (int) (time ^ (time >>> 32))) + getKind();
    }

    public final String getName() {
        // A null key gives an empty name instead of failing.
        return key == null ? "" : key.toString();
    }

    public final void bind(InterceptionContext ctx, String name) {
        // The context must be a ProbeContext, otherwise the cast throws ClassCastException.
        key = ((ProbeContext) ctx).getRecorder().resolveKey(name);
    }

    public Object getValue() {
        return null;
    }

    public void setValue(Object value) {
    }

    public Span open(InterceptionContext ctx) {
        ((ProbeContext) ctx).getRecorder().startEvent(this);
        return this;
    }

    public Span close() {
        // Only the four components are reset; hitCount, time, timestamp and count remain.
        realTime = waitTime = blockTime = netTime = 0;
        return this;
    }

    public Object getKeyObject() {
        return key;
    }

    public final void writeWithChildren(DataOutput out, boolean writeChildren) throws IOException {
        // The time follows again in ErrorReporter's variable-length encoding: one size byte, then
        // that many bytes from the shared buffer.
        write(out);
        synchronized (buffer) {
            int size = ErrorReporter.encodeLong(buffer, time);
            out.write(size);
            out.write(buffer, 0, size);
        }
        // Each child is written with plain write and a leading true, so only one level of children
        // is emitted. A false ends the list, which ParentMetric.readChildren relies on. Without
        // writeChildren no terminator is written.
        if (writeChildren) {
            Collection<? extends Metric> children = getChildren();
            if (children != null) {
                for (Metric n : children) {
                    out.writeBoolean(true);
                    n.write(out);
                }
            }
            out.writeBoolean(false); //terminator
        }
    }

    /**
     * Subtracts the base timestamp from the timestamp, not going below zero.
     */
    public void reduceTimestamp(long baseTimestamp) {
        // For example a timestamp of 150 and a base of 200 give 0, not -50.
        timestamp -= baseTimestamp;
        if (timestamp < 0) {
            timestamp = 0;
        }
    }

    public void negateHitCount() {
        // Zero and negative hit counts stay as they are. StreamableMetric treats a negative
        // hitCount as inactive.
        if (getHitCount() > 0) {
            setHitCount(-getHitCount());
        }
    }

    public void clearAll() {
        // Unlike close, count drops to 0 as well.
        close();
        count = 0;
    }

    @Override
    public Object clone() {
        try {
            // The copy is shallow: the key object is shared. CompositeMetric overrides clone to
            // copy its children.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void collectNodes(Map<String, Descriptor> nodes) {
        // Descriptors are keyed by their name text, so a later one with the same name replaces an
        // earlier one.
        if ((key instanceof Descriptor) && key.toString() != null) {
            nodes.put(key.toString(), (Descriptor) key);
        }
    }

    public boolean isSpecial() {
        return hitCount == specialValue;
    }

    public void fromArray(long[] recorded) {
        // Index 0 is hitCount, 1 time, 2 to 5 real, wait, block and net, and 6 the timestamp; the
        // array needs at least seven entries. count and key are left unchanged.
        this.hitCount = (int) recorded[0];
        this.time = recorded[1];
        this.realTime = recorded[2];
        this.waitTime = recorded[3];
        this.blockTime = recorded[4];
        this.netTime = recorded[5];
        this.timestamp = recorded[6];
    }

    public void setFromStats(SpanHandle stats) {
        // Only hitCount, time and timestamp are taken; the four components stay as they are.
        this.hitCount = stats.getHitCount();
        this.time = stats.getTime();
        this.timestamp = stats.getTimestamp(); 
    }

    public void setTimestampFrom(Metric m) {
        this.timestamp = m.timestamp;
    }

    public boolean isInactive() {
        return false;
    }

    /**
     * baseParams is laid out as in fromArray.
     */
    public void mergeFromArray(long[] baseParams) {
        // hitCount is taken from the array only while it is still zero.
        if (hitCount == 0) {
            hitCount = (int) baseParams[0];
        }
        // Same rule as diffFrom, with index 6 as the other timestamp: the newer values minus the
        // older remain, and time and timestamp stay unchanged.
        if (baseParams[6] > getTimestamp()) {
            realTime = baseParams[2] - realTime;
            waitTime = baseParams[3] - waitTime;
            blockTime = baseParams[4] - blockTime;
            netTime = baseParams[5] - netTime;
        } else {
            realTime -= baseParams[2];
            waitTime -= baseParams[3];
            blockTime -= baseParams[4];
            netTime -= baseParams[5];
        }
    }
}
