package com.torrenex.agent.base.util.collections.primitive;

import com.torrenex.agent.base.util.collections.longs.AbstractLongCollection;
import com.torrenex.agent.base.util.collections.longs.LongCollection;
import com.torrenex.agent.base.util.collections.longs.LongIterator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Hash based {@link IdNameMap}. It is not synchronized.
 */
public class IdNameHashMap<V> implements IdNameMap<V> {

    private final Map<Long, V> map = new HashMap<Long, V>();

    public V get(long id) {
        return map.get(id);
    }

    public V put(long id, V value) {
        return map.put(id, value);
    }

    public int size() {
        return map.size();
    }

    public void clear() {
        map.clear();
    }

    public EntryIterator<V> entries() {
        final Iterator<Map.Entry<Long, V>> it = map.entrySet().iterator();
        return new EntryIterator<V>() {
            private Map.Entry<Long, V> entry;

            public boolean hasNext() {
                return it.hasNext();
            }

            public void next() {
                entry = it.next();
            }

            public long key() {
                return entry.getKey();
            }

            public V value() {
                return entry.getValue();
            }
        };
    }

    /** The ids as a live view. */
    public LongCollection keys() {
        return new AbstractLongCollection() {
            public LongIterator iterator() {
                final Iterator<Long> it = map.keySet().iterator();
                return new LongIterator() {
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    public long next() {
                        return it.next();
                    }

                    public void remove() {
                        it.remove();
                    }
                };
            }

            public int size() {
                return map.size();
            }
        };
    }
}
