/*
 * Wraps Vert.x handlers in a proxy built from io.vertx.core.Handler and passes the caller's flags
 * to each proxy. If the class is missing, is not an interface, or proxy generation fails, the
 * error is reported and wrapHandler returns handlers unchanged.
 */
package com.torrenex.agent.base.callee.context;

import com.torrenex.agent.base.flags.ErrorReporter;
import com.torrenex.agent.base.interceptor.HandlerWrapper;
import com.torrenex.agent.base.shared.proxy.ListenerFactory;
import com.torrenex.agent.base.shared.proxy.ProxyClassFactory;

import org.jetbrains.annotations.Nullable;

public class VertxLoaderContextImpl implements HandlerWrapper {

    public static final VertxLoaderContextImpl INSTANCE = new VertxLoaderContextImpl();

    @Nullable
    private final ListenerFactory handlerFactory;

    public VertxLoaderContextImpl() {
        ListenerFactory factory = null;
        try {
            Class<?> handlerClass = Class.forName("io.vertx.core.Handler");
            if (handlerClass.isInterface()) {
                factory = ProxyClassFactory.createFactory(handlerClass,
                    "com/torrenex/agent/base/callee/VertxHandler",
                    true, ProxyClassFactory.ProxyOption.NONE, ProxyClassFactory.ProxyOption.NONE,
                    ProxyClassFactory.ProxyOption.NONE);
            }
        } catch (Throwable t) {
            ErrorReporter.handleError(t);
        }
        // This stays null on any failure above, which turns wrapHandler into a pass-through.
        handlerFactory = factory;
    }

    @Override
    public Object wrapHandler(Object handler, int flags) {
        if (handlerFactory != null) {
            try {
                // If proxy creation fails, the error is reported and control falls through to
                // return the original handler.
                return handlerFactory.create(handler, null, null, flags);
            } catch (Throwable t) {
                ErrorReporter.handleError(t);
            }
        }
        return handler;
    }

}
