package com.torrenex.agent.base.util.collections.primitive;

import java.util.Collection;

/**
 * A map from int keys to values. get and remove give null for a key that has no value.
 */
public interface Cache<V> {

    V get(int key);

    /** Returns the value the key had before, or null. */
    V put(int key, V value);

    V remove(int key);

    int size();

    Collection<V> values();

    void clear();
}
