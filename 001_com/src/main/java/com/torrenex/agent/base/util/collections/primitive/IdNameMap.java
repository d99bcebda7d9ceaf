package com.torrenex.agent.base.util.collections.primitive;

import com.torrenex.agent.base.util.collections.longs.LongCollection;

/**
 * A map from long ids to values. get gives null for an id that has no value.
 */
public interface IdNameMap<V> {

    V get(long id);

    /** Returns the value the id had before, or null. */
    V put(long id, V value);

    int size();

    void clear();

    /** Walks all entries; the iterator must be advanced with next before key and value are read. */
    EntryIterator<V> entries();

    LongCollection keys();
}
