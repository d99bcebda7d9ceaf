package com.torrenex.agent.base.util.collections.primitive;

import java.util.BitSet;

/**
 * {@link ParameterTrackerBase} on a bit set.
 */
public class ParameterTracker implements ParameterTrackerBase {

    private final BitSet indexes = new BitSet();

    public boolean add(int index) {
        boolean absent = !indexes.get(index);
        indexes.set(index);
        return absent;
    }

    public int size() {
        return indexes.cardinality();
    }

    public int[] toArray() {
        return indexes.stream().toArray();
    }

    public IntIterator getIndexIterator() {
        return new IntIterator() {
            private int next = indexes.nextSetBit(0);

            public boolean hasNext() {
                return next >= 0;
            }

            public int next() {
                int current = next;
                next = indexes.nextSetBit(current + 1);
                return current;
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    public void clear() {
        indexes.clear();
    }
}
