/*
 * Supplies javax.xml.ws.Service to ServiceNameResolver by loading it by name; a missing class
 * surfaces as ClassNotFoundException.
 */
package com.torrenex.agent.base.callee.context;

import com.torrenex.agent.base.script.resolver.WebServiceTracer;

import org.jetbrains.annotations.NotNull;

public class WsLoaderContextImpl extends WebServiceTracer.ServiceNameResolver {

    public static final WsLoaderContextImpl INSTANCE = new WsLoaderContextImpl();

    @Override
    protected @NotNull Class loadServiceClass() throws ClassNotFoundException {
        return Class.forName("javax.xml.ws.Service");
    }

}
