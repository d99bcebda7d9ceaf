/*
 * Exposes a recorder's agent state, failure reporting, and suspended or completed status.
 */
package com.torrenex.agent.base.interceptor;

import com.torrenex.agent.base.AgentBridge;

public interface InterceptorRecorder {
    AgentBridge getState();

    void fail(Throwable error) throws Throwable;

    boolean isSuspended();

    boolean isCompleted();
}
