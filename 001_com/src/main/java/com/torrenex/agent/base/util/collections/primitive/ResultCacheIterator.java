package com.torrenex.agent.base.util.collections.primitive;

/**
 * Walks the entries of a {@link ResultCache}: advance moves to the next entry, key and value read
 * it.
 */
public interface ResultCacheIterator {

    boolean hasNext();

    void advance();

    int key();

    int value();
}
