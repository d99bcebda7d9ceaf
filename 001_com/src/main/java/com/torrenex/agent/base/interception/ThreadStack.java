/*
 * Per-thread LIFO stack backed by a ThreadLocal ArrayList, so each thread sees only its own
 * elements. A thread's list is created on its first access.
 */
package com.torrenex.agent.base.interception;

import java.util.ArrayList;
import java.util.List;

public class ThreadStack<T> {

    /**
     * initialValue runs once per thread on that thread's first get, which gives each thread its
     * own empty list.
     */
    private ThreadLocal<ArrayList<T>> stack = new ThreadLocal<ArrayList<T>>() {

        protected ArrayList<T> newList() {
            return new ArrayList<T>();
        }

        @Override
        protected ArrayList<T> initialValue() {
            return newList();
        }
    };

    public void push(T value) {
        stack.get().add(value);
    }

    /**
     * Popping or peeking an empty stack throws IndexOutOfBoundsException, because size() - 1 is
     * -1.
     */
    public T pop() {
        List list = stack.get();
        return (T) list.remove(list.size() - 1);
    }

    public T peek() {
        List list = stack.get();
        return (T) list.get(list.size() - 1);
    }

    public int size() {
        return stack.get().size();
    }

    /**
     * Returns the live backing list, not a copy, so changes made through it alter this thread's
     * stack.
     */
    public List<T> toList() {
        return stack.get();
    }

    public boolean isEmpty() {
        return size() == 0;
    }
}
