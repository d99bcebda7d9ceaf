package com.torrenex.agent.base.util.collections.primitive;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalCause;

/**
 * Builds maps that are safe for concurrent use, on Guava's {@link CacheBuilder}. With weakKeys,
 * keys are compared by identity and an entry goes once its key has been collected.
 */
public class MapBuilder {

    private final CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder();

    public MapBuilder initialCapacity(int capacity) {
        builder.initialCapacity(capacity);
        return this;
    }

    public MapBuilder weakKeys() {
        builder.weakKeys();
        return this;
    }

    /** Kept for the callers that ask for it: every map built here is thread safe. */
    public MapBuilder threadSafe() {
        return this;
    }

    /**
     * The listener hears of entries whose key was collected and, with explicitRemovals, also of
     * entries that were removed or replaced.
     */
    public <K, V> MapBuilder setRemovalListener(final RemovalListener<K, V> listener, final boolean explicitRemovals) {
        builder.removalListener(notification -> {
            if (explicitRemovals || notification.getCause() == RemovalCause.COLLECTED) {
                listener.onRemoval(new RemovalEntry<K, V>((K) notification.getKey(), (V) notification.getValue()));
            }
        });
        return this;
    }

    public <K, V> ObjectCache<K, V> build() {
        return new ObjectCache<K, V>(builder.<K, V>build());
    }

    public interface RemovalListener<K, V> {
        void onRemoval(RemovalEntry<K, V> entry);
    }

    public static class RemovalEntry<K, V> {
        private final K key;
        private final V value;

        RemovalEntry(K key, V value) {
            this.key = key;
            this.value = value;
        }

        /** Null when the key has been collected. */
        public K getKey() {
            return key;
        }

        public V getValue() {
            return value;
        }
    }
}
