/*
 * Keyed metric that writes itself and its children as a compact tree. writeTree emits each node's
 * descriptor index, count and one chosen time kind, and stores the descriptors in a cache by
 * index. A negative hitCount marks it inactive, and activate can shift its kind like
 * ReadableMetric.negateHitCount.
 */
package com.torrenex.agent.base.metrics;

import com.torrenex.agent.base.flags.Descriptor;
import com.torrenex.agent.base.util.collections.primitive.Cache;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;

public class StreamableMetric extends KeyedMetric {
    /**
     * Held here only for getBaseTime and setBaseTime; nothing else in this class reads it.
     */
    private long baseTime;

    public StreamableMetric(Metric key) {
        super(key);
    }

    public long getBaseTime() {
        return baseTime;
    }

    public void setBaseTime(long firstTs) {
        baseTime = firstTs;
    }

    public void writeTree(DataOutputStream out, int timeKind, Cache<Descriptor> nodeCache) throws IOException {
        Descriptor node = getNode();
        // The key of this metric and of each child must be a Descriptor, since getNode returns
        // null otherwise and getIndex would throw.
        nodeCache.put(node.getIndex(), node);
        out.writeInt(node.getIndex());
        out.writeInt(count);
        out.writeLong(getTimeOfKind(timeKind));
        Collection<? extends Metric> children = getChildren();
        if (children != null) {
            for (Metric child : children) {
                // After the root's index, count and time, each child follows a true marker as
                // kind, index, count and time; the false below ends the list.
                out.writeBoolean(true); // continue write
                out.writeInt(child.getKind());
                Descriptor childNode = child.getNode();
                out.writeInt(childNode.getIndex());
                out.writeInt(child.getCount());
                out.writeLong(child.getTimeOfKind(timeKind));
                nodeCache.put(childNode.getIndex(), childNode);
            }
        }
        out.writeBoolean(false);
    }
    
    @Override
    public boolean isInactive() {
        // Inactive means a negative hitCount, as left by Metric.negateHitCount, not a shifted
        // kind.
        return getHitCount() < 0;
    }
    
    public StreamableMetric activate(boolean isRegular) {
        // Only when isRegular holds and kind lies between -10000 and 0 is the kind shifted, for
        // example -2 becomes -10002. getKind here returns that raw value.
        if (isRegular && kind < 0 && kind > inactiveOffset) {
            kind += inactiveOffset;
        }
        return this;
    }
}
