package com.torrenex.agent.base.util.collections.primitive;

public interface IntIterator {

    boolean hasNext();

    int next();

    void remove();
}
