package com.torrenex.agent.base.interceptor;

/**
 * A basic interface to generate wrapped objects on demand.
 */
public interface HandlerWrapper {
    /**
     * Returns a wrapped handler.
     * 
     * @param source the original handler to wrap
     * @param threadId the marker id of the trace
     * @return the wrapped handler
     */
    Object wrapHandler(Object source, int threadId);
}
