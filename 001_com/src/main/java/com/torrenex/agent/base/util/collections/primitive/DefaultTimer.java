package com.torrenex.agent.base.util.collections.primitive;

import java.util.Arrays;

/**
 * {@link Counter} on a growing array.
 */
public class DefaultTimer implements Counter {

    private long[] values = new long[4];
    private int size;

    public void push(long value) {
        if (size == values.length) {
            values = Arrays.copyOf(values, size * 2);
        }
        values[size++] = value;
    }

    public long pop(long whenEmpty) {
        return size == 0 ? whenEmpty : values[--size];
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public void reset() {
        size = 0;
    }
}
