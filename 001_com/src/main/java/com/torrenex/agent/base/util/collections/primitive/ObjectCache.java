package com.torrenex.agent.base.util.collections.primitive;

import com.google.common.cache.Cache;
import com.google.common.collect.ForwardingConcurrentMap;

import java.util.concurrent.ConcurrentMap;

/**
 * A map built by {@link MapBuilder}.
 */
public class ObjectCache<K, V> extends ForwardingConcurrentMap<K, V> {

    private final Cache<K, V> cache;

    ObjectCache(Cache<K, V> cache) {
        this.cache = cache;
    }

    @Override
    protected ConcurrentMap<K, V> delegate() {
        return cache.asMap();
    }

    /** Drops the entries whose keys have been collected now, so their removal listener runs. */
    public void purge() {
        cache.cleanUp();
    }
}
