package com.torrenex.agent.base.callee.context;

import com.torrenex.agent.base.interception.probes.JmsInterceptor;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of {@link JmsInterceptor.LoaderContext} for JEE.
 */
public class JmsLoaderContextImpl extends JmsInterceptor.LoaderContext {
    public static final JmsLoaderContextImpl INSTANCE = new JmsLoaderContextImpl();
    @Override
    protected @NotNull Class loadMessageClass() throws ClassNotFoundException {
        return Class.forName("javax.jms.Message");
    }

}
