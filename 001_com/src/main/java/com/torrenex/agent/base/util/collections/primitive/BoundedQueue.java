package com.torrenex.agent.base.util.collections.primitive;

import java.util.ArrayDeque;

/**
 * A queue that keeps at most its capacity of elements (no limit when 0): adding to a full queue
 * drops the oldest element, like calltree.BoundedList does for events.
 */
public class BoundedQueue<E> extends ArrayDeque<E> {
    private int capacity;

    public BoundedQueue(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public boolean add(E element) {
        if (capacity > 0 && size() >= capacity) {
            pollFirst();
        }
        return super.add(element);
    }

    /**
     * Lowering the limit does not trim elements already held.
     */
    public void setLimit(int limit) {
        this.capacity = limit;
    }

    public int getCapacity() {
        return capacity;
    }
}
