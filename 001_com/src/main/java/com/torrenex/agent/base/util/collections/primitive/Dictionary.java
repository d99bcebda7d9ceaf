package com.torrenex.agent.base.util.collections.primitive;

/**
 * Resolves the compact codes of a recorded stream while it is read back.
 */
public interface Dictionary {

    /** The value for which code was written, e.g. a thread id. */
    long decode(long code);

    /** The values stored under a pointer of the stream. */
    long[] lookup(long pointer);
}
