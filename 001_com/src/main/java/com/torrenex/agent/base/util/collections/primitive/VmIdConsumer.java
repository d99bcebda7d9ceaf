package com.torrenex.agent.base.util.collections.primitive;

/**
 * Collects VM ids.
 */
public interface VmIdConsumer {

    void accept(long id);

    boolean contains(long id);

    void clear();

    /** The collected ids, in no particular order. */
    long[] getIds();
}
