package com.torrenex.agent.base.util.collections.primitive;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * A map keyed by class loaders that does not keep them alive: an entry goes once its loader has
 * been collected.
 */
public class ClassLoaderMap<K, V> extends WeakHashMap<K, V> {

    public ClassLoaderMap() {
    }

    public ClassLoaderMap(Map<? extends K, ? extends V> map) {
        super(map);
    }
}
