package com.torrenex.agent.base.util.collections.primitive;

/**
 * {@link ResultCache} on two parallel arrays. Entries keep the order in which their keys were
 * first put; remove closes the gap.
 */
public class ArrayResultCache implements ResultCache {

    private int[] keys = new int[8];
    private int[] values = new int[8];
    private int size;

    private int indexOf(int key) {
        for (int i = 0; i < size; i++) {
            if (keys[i] == key) {
                return i;
            }
        }
        return -1;
    }

    public int get(int key) {
        int i = indexOf(key);
        return i < 0 ? 0 : values[i];
    }

    public void put(int key, int value) {
        int i = indexOf(key);
        if (i < 0) {
            if (size == keys.length) {
                keys = java.util.Arrays.copyOf(keys, size * 2);
                values = java.util.Arrays.copyOf(values, size * 2);
            }
            i = size++;
            keys[i] = key;
        }
        values[i] = value;
    }

    public int remove(int key) {
        int i = indexOf(key);
        if (i < 0) {
            return 0;
        }
        int old = values[i];
        size--;
        System.arraycopy(keys, i + 1, keys, i, size - i);
        System.arraycopy(values, i + 1, values, i, size - i);
        return old;
    }

    public int size() {
        return size;
    }

    public ResultCacheIterator entryIterator() {
        return new ResultCacheIterator() {
            private int pos = -1;

            public boolean hasNext() {
                return pos + 1 < size;
            }

            public void advance() {
                pos++;
            }

            public int key() {
                return keys[pos];
            }

            public int value() {
                return values[pos];
            }
        };
    }

    public Keys keys() {
        return () -> new IntIterator() {
            private int pos;

            public boolean hasNext() {
                return pos < size;
            }

            public int next() {
                return keys[pos++];
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }
}
