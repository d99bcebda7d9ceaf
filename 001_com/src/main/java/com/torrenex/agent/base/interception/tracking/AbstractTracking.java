package com.torrenex.agent.base.interception.tracking;

import com.torrenex.agent.base.interceptor.ExecutorInterceptor;

/**
 * Base of the Runnable and Callable wrappers that ExecutorInterceptor hands to executors: the
 * wrapped task runs under the marker of the trace that submitted it.
 */
public abstract class AbstractTracking {
    private final int markerId;
    private final ExecutorInterceptor interceptor;
    private final int type;

    /**
     * @param markerId the marker of the submitting trace (0 if none was created)
     * @param interceptor the interceptor that wrapped the task
     * @param type the tracking type (ExecutorInterceptor.TYPE_*)
     */
    protected AbstractTracking(int markerId, ExecutorInterceptor interceptor, int type) {
        this.markerId = markerId;
        this.interceptor = interceptor;
        this.type = type;
    }

    /**
     * Switches the running thread to the submitting trace; stopTracking must follow in a finally.
     */
    protected void startTracking() {
        interceptor.endTimed(markerId, type);
    }

    protected void stopTracking() {
        interceptor.endRun();
    }
}
