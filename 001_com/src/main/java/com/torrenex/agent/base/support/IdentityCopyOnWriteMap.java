package com.torrenex.agent.base.support;

import com.torrenex.agent.base.util.collections.primitive.Function2;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An {@link IdentityHashMap} that is copied on every write, so that it can be read from multiple threads without synchronization.
 * I.e. a map implementation with unsynchronized read access.
 *
 * The map basically can only get bigger. There are no removals.
 */
public class IdentityCopyOnWriteMap<K, C, V> implements Map<K, V> {

    /**
     * Writers replace the whole map after copying, so readers always see a complete map through
     * the volatile field.
     */
    private volatile Map<K, V> snapshot = Collections.emptyMap();

    /**
     * Check and insert are not atomic: concurrent callers may both compute, and the last write
     * wins, possibly dropping another key.
     */
    public V getOrCompute(K k, C ctx, Function2<C, V> v) {
        Map<K, V> copy = snapshot;
        V val = copy.get(k);
        // A null value is treated as absent and recomputed on every call.
        if (val == null) { // yes, null values are not supported!
            val = v.apply(ctx);
            copy = copyOf(copy);
            copy.put(k, val);
            snapshot = copy;
        }
        return val;
    }

    @Nullable
    @Override
    public V put(K k, V v) {
        // Each put copies the whole map, so writes cost time proportional to its size.
        Map<K, V> copy = copyOf(snapshot);
        V result = copy.put(k, v);
        snapshot = copy;
        return result;
    }

    @NotNull
    private IdentityHashMap<K, V> copyOf(Map<K, V> copy) {
        return new IdentityHashMap<K, V>(copy);
    }

    /**
     * Removal and bulk changes are unsupported so the map can only grow.
     */
    @Override
    public V remove(Object o) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void putAll(@NotNull Map<? extends K, ? extends V> m) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    // snapshot operations

    @Override
    public int size() {
        return snapshot.size();
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public boolean containsKey(Object k) {
        return snapshot.containsKey(k);
    }

    @Override
    public boolean containsValue(Object v) {
        return snapshot.containsValue(v);
    }

    @Override
    public V get(Object key) {
        return snapshot.get(key);
    }

    @NotNull
    @Override
    public Set<K> keySet() {
        return snapshot.keySet();
    }

    @NotNull
    @Override
    public Collection<V> values() {
        return snapshot.values();
    }

    @NotNull
    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return snapshot.entrySet();
    }
}
