/*
 * Calls AgentBootstrap.startSamplerNative when applied and reports itself as terminal through
 * isTerminal.
 */
package com.torrenex.agent.base.trigger.action;

import com.torrenex.agent.base.AgentBootstrap;

public class ShutdownAction extends Action {
    @Override
    public void apply(boolean enter) {
        AgentBootstrap.startSamplerNative();
    }

    @Override
    public boolean isTerminal() {
        return true;
    }
}
