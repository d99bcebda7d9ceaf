package com.torrenex.agent.base.util.collections.primitive;

/**
 * The set of parameter indexes that a method's probes read.
 */
public interface ParameterTrackerBase {

    /**
     * Returns true if the index was not tracked before.
     */
    boolean add(int index);

    /** How many different indexes were added. */
    int size();

    /** The indexes in ascending order. */
    int[] toArray();

    /** Walks the indexes in ascending order. */
    IntIterator getIndexIterator();

    void clear();
}
