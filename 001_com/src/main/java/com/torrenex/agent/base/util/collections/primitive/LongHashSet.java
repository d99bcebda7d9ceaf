package com.torrenex.agent.base.util.collections.primitive;

import java.util.HashSet;
import java.util.Set;

/**
 * A set of long values.
 */
public class LongHashSet implements VmIdConsumer {

    private final Set<Long> values = new HashSet<Long>();

    public LongHashSet() {
    }

    public LongHashSet(long[] values) {
        for (long value : values) {
            accept(value);
        }
    }

    public void accept(long value) {
        values.add(value);
    }

    public boolean contains(long value) {
        return values.contains(value);
    }

    public int size() {
        return values.size();
    }

    public void clear() {
        values.clear();
    }

    public long[] getIds() {
        long[] ids = new long[values.size()];
        int i = 0;
        for (Long value : values) {
            ids[i++] = value;
        }
        return ids;
    }
}
