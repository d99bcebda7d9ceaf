package com.torrenex.agent.base.util.collections.primitive;

/**
 * A growing list of ints that is also used as a stack: push appends, pop takes the last value.
 */
public class CounterStack {

    private int[] values;
    private int size;

    public CounterStack() {
        this(8);
    }

    public CounterStack(int capacity) {
        values = new int[capacity];
    }

    public void push(int value) {
        if (size == values.length) {
            setCapacity(size * 2 + 1);
        }
        values[size++] = value;
    }

    public int pop() {
        return values[--size];
    }

    public int get(int index) {
        if (index >= size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return values[index];
    }

    public int size() {
        return size;
    }

    /**
     * The values in push order, four bytes each, most significant first.
     */
    public byte[] toByteArray() {
        java.nio.ByteBuffer bytes = java.nio.ByteBuffer.allocate(size * 4);
        for (int i = 0; i < size; i++) {
            bytes.putInt(values[i]);
        }
        return bytes.array();
    }

    public void clear() {
        size = 0;
    }

    /** Makes room for at least capacity values; it never drops values. */
    public void setCapacity(int capacity) {
        if (capacity > values.length) {
            int[] grown = new int[capacity];
            System.arraycopy(values, 0, grown, 0, size);
            values = grown;
        }
    }
}
