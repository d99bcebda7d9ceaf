package com.torrenex.agent.base.util.collections.primitive;

/**
 * Walks the entries of an {@link IdNameMap}: next moves to the next entry, key and value read it.
 */
public interface EntryIterator<V> {

    boolean hasNext();

    void next();

    long key();

    V value();
}
