package com.torrenex.agent.base.trigger.action;

import com.torrenex.agent.base.AgentBootstrap;
import com.torrenex.agent.base.annotations.ThreadState;
import com.torrenex.agent.base.config.ConfigKeys;
import com.torrenex.agent.base.config.MethodIdentifier;
import com.torrenex.agent.base.interceptor.ControllerInterceptor;
import com.torrenex.agent.base.trigger.Listener;
import com.torrenex.agent.base.trigger.xml.ConfigNode;

import java.util.Locale;

/**
 * overrideThreadStatus: while the watched method runs, its thread counts as being in the configured
 * state (runnable, waiting, blocked or netio), as with the ThreadState API.
 */
public class ThreadStatusAction extends ListenerAction {

    public ThreadStatusAction(ConfigNode node) {
        super(new StatusOverride(ThreadState.valueOf(node.getAttribute(ConfigKeys.THREAD_STATUS, "runnable").toUpperCase(Locale.ENGLISH))));
    }

    private static class StatusOverride implements Listener {
        private final int mode;

        StatusOverride(ThreadState state) {
            mode = ControllerInterceptor.toOptionFlags(state);
        }

        @Override
        public void onEnter(Class target, MethodIdentifier method, Object thiz, Object[] parameters) {
            AgentBootstrap.setProtocolMode(mode);
        }

        @Override
        public void onExit(Class target, MethodIdentifier method, Object thiz) {
            AgentBootstrap.startSamplerNative();
        }

        @Override
        public void onException(Class target, MethodIdentifier method, Throwable ex) {
            AgentBootstrap.startSamplerNative();
        }
    }
}
