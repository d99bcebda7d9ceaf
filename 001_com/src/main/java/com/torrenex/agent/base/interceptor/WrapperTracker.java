package com.torrenex.agent.base.interceptor;


/**
 * The coroutine tracker that ExecutorInterceptor installs (tracking type
 * ExecutorInterceptor.TYPE_VERTX_SCHEDULE, probe id -44), with the wrapping options that
 * ExecutorInterceptor.writeState reports.
 */
public class WrapperTracker extends CoroutineInterceptor {
    /** Set by ExecutorInterceptor.applyTracking. */
    boolean captureArguments;
    /** Wrappers are only created, never timed. */
    boolean wrapOnly;
    /** Timing starts when the wrapped task first runs. */
    boolean deferred;

    public WrapperTracker(ThreadLocal<ExecutorInterceptor.ThreadState> threadState, boolean[] possibleTracking) {
        super(threadState, possibleTracking);
    }

    /**
     * Forgets the tracking state of earlier runs.
     */
    public void clear() {
        reset();
    }
}
