package com.torrenex.agent.base.util.collections.primitive;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Hash based {@link Cache}. It is not synchronized; callers that share one lock it or replace it
 * by a copy.
 */
public class HashIdMap<V> implements Cache<V>, Serializable {

    private final Map<Integer, V> map;

    public HashIdMap() {
        map = new HashMap<Integer, V>();
    }

    /** A copy of the given map; later changes to either do not reach the other. */
    public HashIdMap(Cache<V> other) {
        map = new HashMap<Integer, V>(((HashIdMap<V>) other).map);
    }

    public V get(int key) {
        return map.get(key);
    }

    public V put(int key, V value) {
        return map.put(key, value);
    }

    public V remove(int key) {
        return map.remove(key);
    }

    public int size() {
        return map.size();
    }

    public Collection<V> values() {
        return map.values();
    }

    public void clear() {
        map.clear();
    }
}
