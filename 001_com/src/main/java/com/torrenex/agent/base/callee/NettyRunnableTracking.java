/*
 * Runs a Runnable with the interceptor's thread state restored from a saved session context, and
 * resets that state afterwards.
 */
package com.torrenex.agent.base.callee;

import com.zendeno.obfuscation.KeepName;
import com.torrenex.agent.base.netty.intercept.NettyHttpInterceptor;

/**
 * Class that runs a runnable in a specified context.
 */
@SuppressWarnings("UnusedDeclaration")
@KeepName
public class NettyRunnableTracking implements Runnable {
    private final Runnable delegate;
    private final NettyHttpInterceptor tracker;
    /**
     * Passed unchanged to restoreThreadState before every run.
     */
    private final Object sessionContext;


    public NettyRunnableTracking(Runnable delegate, NettyHttpInterceptor tracker, 
            Object sessionContext) {
        this.delegate = delegate;
        this.tracker = tracker;
        this.sessionContext = sessionContext;
    }

    @Override
    public void run() {
        enter();
        try {
            delegate.run();
        } finally {
            exit();
        }
    }

    private void enter() {
        tracker.restoreThreadState(sessionContext);
    }

    private void exit() {
        tracker.resetState();
    }

}
