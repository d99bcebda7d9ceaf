/*
 * Requests garbage collection; apply delegates to flush, so immediate and deferred runs match.
 */
package com.torrenex.agent.base.trigger.action;

public class GcAction extends Action implements DeferredAction {
    @Override
    public void apply(boolean enter) {
        flush();
    }

    @Override
    public void flush() {
        System.gc();
    }
}
