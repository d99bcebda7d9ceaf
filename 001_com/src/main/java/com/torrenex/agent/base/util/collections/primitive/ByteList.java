package com.torrenex.agent.base.util.collections.primitive;

import java.util.Arrays;

/**
 * A growing list of bytes, in the order they were added.
 */
public class ByteList {

    private byte[] values = new byte[8];
    private int size;

    public void add(byte value) {
        if (size == values.length) {
            setCapacity(size * 2);
        }
        values[size++] = value;
    }

    public byte get(int index) {
        if (index >= size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return values[index];
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public void clear() {
        size = 0;
    }

    /** Makes room for at least capacity values; it never drops values. */
    public void setCapacity(int capacity) {
        if (capacity > values.length) {
            values = Arrays.copyOf(values, capacity);
        }
    }

    @Override
    public String toString() {
        return Arrays.toString(Arrays.copyOf(values, size));
    }
}
