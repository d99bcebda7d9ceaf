package com.torrenex.agent.base.util.collections.primitive;

/**
 * A stack of long values, e.g. the timestamps of nested calls.
 */
public interface Counter {

    void push(long value);

    /** Takes the last pushed value, or whenEmpty if there is none. */
    long pop(long whenEmpty);

    boolean isEmpty();

    /** Drops all values. */
    void reset();
}
