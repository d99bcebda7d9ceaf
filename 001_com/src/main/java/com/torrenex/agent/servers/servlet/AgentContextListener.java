/*
 * Base for servlet context listeners: when a context starts, the subclass's initialize runs with
 * that context, and any throwable it raises is logged through AgentConstants instead of reaching
 * the container. Shutting the context down does nothing.
 */
package com.torrenex.agent.servers.servlet;

import com.torrenex.agent.AgentConstants;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public abstract class AgentContextListener implements ServletContextListener {
    public static final String FILTER_NAME = "Torrenex target filter";

    protected AgentContextListener() {}

    protected abstract void initialize(ServletContext servletContext) throws Exception;

    @Override public void contextInitialized(ServletContextEvent contextEvent) {
        try {
            initialize(contextEvent.getServletContext());
        } catch (Throwable e) {
            AgentConstants.logError(e);
        }
    }

    @Override public void contextDestroyed(ServletContextEvent contextEvent) {}
}
