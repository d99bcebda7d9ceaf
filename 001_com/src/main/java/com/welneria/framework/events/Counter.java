package com.welneria.framework.events;

/**
 * A mutable count, e.g. of the classes found in one package.
 */
public class Counter {

    private int count;

    public void increment() {
        count++;
    }

    public int getCount() {
        return count;
    }
}
