/*
 * javax.jms counterpart of the JMS destination accessor: loadMessageClass returns
 * javax.jms.Message, and INSTANCE is the shared instance.
 */
package com.torrenex.agent.base.callee.context;

import com.torrenex.agent.base.cassandra.JmsInterceptor;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of {@link JmsInterceptor.JmsDestinationAccessor} for JEE.
 */
public class JmsLoaderContextImpl extends JmsInterceptor.JmsDestinationAccessor {
    public static final JmsLoaderContextImpl INSTANCE = new JmsLoaderContextImpl();
    @Override
    protected @NotNull Class loadMessageClass() throws ClassNotFoundException {
        // Fails with ClassNotFoundException when javax.jms is not visible.
        return Class.forName("javax.jms.Message");
    }

}
