/*
 * Runnable counterpart of the Callable tracking wrapper. run() invokes the delegate between
 * startTracking and stopTracking, both inherited from AbstractTracking, with stopTracking in
 * finally so it runs even when the delegate throws.
 */
package com.torrenex.agent.base.callee;

import com.zendeno.obfuscation.KeepName;
import com.torrenex.agent.base.interceptor.ExecutorInterceptor;
import com.torrenex.agent.base.interception.tracking.AbstractTracking;

/**
 * Tracking for runnable objects.
 */
@SuppressWarnings("UnusedDeclaration")
@KeepName
public class RunnableTracking extends AbstractTracking implements Runnable {
    private final Runnable delegate;
    public RunnableTracking(Runnable delegate, int methodId, ExecutorInterceptor executorInterceptor, int stackTraceReference) {
        super(methodId, executorInterceptor, stackTraceReference);
        this.delegate = delegate;
    }

    public void run() {
        startTracking();
        try {
            delegate.run();
        } finally {
            stopTracking();
        }
    }
}
