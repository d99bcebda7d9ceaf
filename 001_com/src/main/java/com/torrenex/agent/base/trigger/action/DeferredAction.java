package com.torrenex.agent.base.trigger.action;

/**
 * An action that can also run at once on the calling thread, as at JVM stop, where nothing may be
 * left to a background thread.
 */
public interface DeferredAction {

    void flush();
}
