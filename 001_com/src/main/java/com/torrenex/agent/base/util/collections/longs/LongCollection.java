package com.torrenex.agent.base.util.collections.longs;

/**
 * A collection of primitive longs.
 */
public interface LongCollection {

    LongIterator iterator();

    int size();

    boolean isEmpty();

    boolean contains(long k);

    boolean add(long k);

    boolean addAll(LongCollection c);

    /** Removes one occurrence of k; false if there was none. */
    boolean remove(long k);

    void clear();

    long[] toArray();

    /** Fills a, or a new array when a is null or too short. */
    long[] toArray(long[] a);

    /** Drops spare capacity, where there is any. */
    void trim();
}
