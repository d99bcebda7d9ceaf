package com.torrenex.agent.base.util.collections.primitive;

public interface Function2<A, R> {

    R apply(A argument);
}
