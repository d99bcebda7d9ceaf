package com.torrenex.agent.base.util.collections.primitive;

import java.util.ArrayList;

/**
 * A list that is used as a stack: push appends, peek and pop work on the last element.
 */
public class NameList<E> extends ArrayList<E> {

    public NameList() {
    }

    public NameList(int initialCapacity) {
        super(initialCapacity);
    }

    public void push(E element) {
        add(element);
    }

    public E pop() {
        return remove(size() - 1);
    }

    public E peek() {
        return get(size() - 1);
    }

    /** pop, or the given value when the stack is empty. */
    public E take(E whenEmpty) {
        return isEmpty() ? whenEmpty : pop();
    }
}
