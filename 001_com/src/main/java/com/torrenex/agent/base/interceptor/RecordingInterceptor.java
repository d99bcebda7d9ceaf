/*
 * Base for interceptors that hold a replaceable InterceptorRecorder. The default recorder reads
 * per-thread state from ThreadContext, rethrows failures through ErrorReporter and reports
 * CallAgent flags.
 */
package com.torrenex.agent.base.interceptor;

import com.torrenex.agent.base.AgentBridge;
import com.torrenex.agent.base.CallAgent;
import com.torrenex.agent.base.ThreadContext;
import com.torrenex.agent.base.flags.BaseInterceptor;
import com.torrenex.agent.base.flags.ErrorReporter;

public abstract class RecordingInterceptor extends BaseInterceptor {
    private InterceptorRecorder interceptorRecorder = new DefaultInterceptorRecorder();
    
    public RecordingInterceptor(final boolean enabled) {
        super(enabled);
    }
    
    /**
     * Replaces the recorder and returns this for chaining. There is no null check, so passing null
     * makes getInterceptorRecorder return null.
     */
    public RecordingInterceptor setInterceptorRecorder(final InterceptorRecorder interceptorRecorder) {
        this.interceptorRecorder = interceptorRecorder;
        return this;
    }

    @Override
    protected InterceptorRecorder getInterceptorRecorder() {
        return interceptorRecorder;
    }
    
    private static class DefaultInterceptorRecorder implements InterceptorRecorder {
        @Override
        public AgentBridge getState() {
            return ThreadContext.getCurrent();
        }
        
        @Override
        public void fail(final Throwable t) throws Throwable {
            ErrorReporter.handleErrorRethrow(t, true);
        }

        /**
         * isCompleted reports CallAgent.isEnabled and isSuspended reports
         * CallAgent.isCallbacksEnabled, passing each flag through directly under these names.
         */
        @Override
        public boolean isCompleted() {
            return CallAgent.isEnabled();
        }

        @Override
        public boolean isSuspended() {
            return CallAgent.isCallbacksEnabled();
        }
    }
}
