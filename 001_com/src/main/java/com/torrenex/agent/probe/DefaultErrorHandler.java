/*
 * Interceptor recorder that reports itself suspended and never completed, takes its state from the
 * current thread's context in the call tree registry, and passes any failure to the agent's error
 * log instead of rethrowing it.
 */
package com.torrenex.agent.probe;

import com.torrenex.agent.AgentConstants;
import com.torrenex.agent.CallTreeRegistry;
import com.torrenex.agent.base.AgentBridge;
import com.torrenex.agent.base.interceptor.InterceptorRecorder;

public class DefaultErrorHandler implements InterceptorRecorder
{
    @Override
    public AgentBridge getState()
    {
        return CallTreeRegistry.getInstance().getThreadContext();
    }

    @Override
    public boolean isCompleted()
    {
        return false;
    }

    @Override
    public void fail(Throwable t) throws Throwable
    {
        AgentConstants.logError(t);
    }

    @Override
    public boolean isSuspended()
    {
        return true;
    }
}
