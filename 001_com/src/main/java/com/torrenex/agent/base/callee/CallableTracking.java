/*
 * Wraps a Callable so the inherited tracking brackets each call. The method id, interceptor and
 * stack trace reference go to AbstractTracking, and call() runs the delegate between startTracking
 * and stopTracking.
 */
package com.torrenex.agent.base.callee;

import com.zendeno.obfuscation.KeepName;
import com.torrenex.agent.base.interceptor.ExecutorInterceptor;
import com.torrenex.agent.base.interception.tracking.AbstractTracking;

import java.util.concurrent.Callable;

@SuppressWarnings("UnusedDeclaration")
@KeepName
public class CallableTracking extends AbstractTracking implements Callable {
    private final Callable delegate;
    public CallableTracking(Callable delegate, int methodId, ExecutorInterceptor executorInterceptor, int stackTraceReference) {
        super(methodId, executorInterceptor, stackTraceReference);
        this.delegate = delegate;
    }

    @Override
    public Object call() throws Exception {
        startTracking();
        try {
            return delegate.call();
        } finally {
            stopTracking();
        }
    }
}
