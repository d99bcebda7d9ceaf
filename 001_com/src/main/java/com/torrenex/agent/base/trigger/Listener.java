package com.torrenex.agent.base.trigger;

import com.torrenex.agent.base.config.MethodIdentifier;

/**
 * Receives the entries, exits and exceptions of the methods a method invocation trigger watches.
 */
public interface Listener {

    void onEnter(Class target, MethodIdentifier method, Object thiz, Object[] parameters);

    /**
     * thiz is the value the method returned.
     */
    void onExit(Class target, MethodIdentifier method, Object thiz);

    void onException(Class target, MethodIdentifier method, Throwable ex);
}
