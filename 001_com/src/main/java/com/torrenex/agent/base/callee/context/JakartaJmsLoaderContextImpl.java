/*
 * Binds the JMS destination accessor to the jakarta.jms API by supplying jakarta.jms.Message as
 * the message class, through a shared singleton.
 */
package com.torrenex.agent.base.callee.context;

import com.torrenex.agent.base.cassandra.JmsInterceptor;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of {@link JmsInterceptor.JmsDestinationAccessor} for Jakarta.
 */
public class JakartaJmsLoaderContextImpl extends JmsInterceptor.JmsDestinationAccessor {
    public static final JakartaJmsLoaderContextImpl INSTANCE = new JakartaJmsLoaderContextImpl();

    @Override
    protected @NotNull Class loadMessageClass() throws ClassNotFoundException {
        // Throws ClassNotFoundException to the caller when the API is absent.
        return Class.forName("jakarta.jms.Message");
    }

}
