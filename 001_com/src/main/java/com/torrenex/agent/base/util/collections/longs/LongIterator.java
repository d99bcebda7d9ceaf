package com.torrenex.agent.base.util.collections.longs;

public interface LongIterator {

    boolean hasNext();

    long next();

    void remove();
}
