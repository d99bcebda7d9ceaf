/*
 * Gives each instance a distinct identity from a counter shared by all instances, starting at 1,
 * plus a per-thread holder built by the subclass. getReflectionHolder returns the current thread's
 * holder, calling createReflectionHolder the first time each thread asks.
 */
package com.torrenex.agent.base.support;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class IdentifiedHolder<H> {
    private static final AtomicInteger nextIdentity = new AtomicInteger(1);
    
    private final int identity;
    private final ThreadLocal<H> reflectionHolderTL;

    public IdentifiedHolder() {
        this.identity = nextIdentity.getAndIncrement();
        reflectionHolderTL = new ThreadLocal<H>() {
            @Override
            protected H initialValue() {
                return createReflectionHolder();
            }
        };
    }

    protected abstract H createReflectionHolder();

    public H getReflectionHolder() {
        return reflectionHolderTL.get();
    }

    /**
     * Returns the identity of this holder, unique among all instances.
     */
    public int getIdentity() {
        return identity;
    }
}
