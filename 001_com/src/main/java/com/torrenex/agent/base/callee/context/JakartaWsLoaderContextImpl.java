/*
 * Points the web service name resolver at jakarta.xml.ws.Service, exposed through one shared
 * INSTANCE.
 */
package com.torrenex.agent.base.callee.context;

import com.torrenex.agent.base.script.resolver.WebServiceTracer;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of {@link WebServiceTracer.ServiceNameResolver} for Jakarta web services.
 */
public class JakartaWsLoaderContextImpl extends WebServiceTracer.ServiceNameResolver {
    public static final JakartaWsLoaderContextImpl INSTANCE = new JakartaWsLoaderContextImpl();

    @Override
    protected @NotNull Class loadServiceClass() throws ClassNotFoundException {
        // A missing class surfaces as ClassNotFoundException to the caller.
        return Class.forName("jakarta.xml.ws.Service");
    }
}
