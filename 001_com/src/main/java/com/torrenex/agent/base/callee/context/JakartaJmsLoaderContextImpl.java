package com.torrenex.agent.base.callee.context;

import com.torrenex.agent.base.interception.probes.JmsInterceptor;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of {@link JmsInterceptor.LoaderContext} for Jakarta.
 */
public class JakartaJmsLoaderContextImpl extends JmsInterceptor.LoaderContext {
    public static final JakartaJmsLoaderContextImpl INSTANCE = new JakartaJmsLoaderContextImpl();

    @Override
    protected @NotNull Class loadMessageClass() throws ClassNotFoundException {
        return Class.forName("jakarta.jms.Message");
    }

}
