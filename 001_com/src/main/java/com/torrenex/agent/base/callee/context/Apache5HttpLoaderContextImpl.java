/*
 * Supplies the Apache 5 advice context with a request wrapper factory and a fresh Apache5Hooks.
 * The constructor tries to load the wrapper implementation classes at runtime and instantiate
 * ApacheRequestWrapper through its no-arg constructor. If anything fails, a pass-through factory
 * is used instead, so getRequestWrapper never returns null.
 */
package com.torrenex.agent.base.callee.context;

import com.torrenex.agent.base.support.ClassDefiner;
import com.torrenex.agent.base.apachehttp.Apache5Hooks;
import com.torrenex.agent.base.apachehttp.Apache5AdviceContext;
import com.torrenex.agent.base.apachehttp.RequestWrapperFactory;

/**
 * Implementation of {@link Apache5AdviceContext}.
 */
public class Apache5HttpLoaderContextImpl extends Apache5AdviceContext {
    public static final Apache5HttpLoaderContextImpl INSTANCE = new Apache5HttpLoaderContextImpl();

    /**
     * Fallback factory that ignores the property name and value and hands back the request
     * unchanged.
     */
    private static class UnsuccessfulRequestWrapper implements RequestWrapperFactory {

        @Override
        public Object wrap(Object request, String propName, String propValue) {
            return request;
        }
    }

    private final RequestWrapperFactory requestWrapper;

    public Apache5HttpLoaderContextImpl() {
        RequestWrapperFactory wrapper = null;
        try {
            ClassLoader loader = Apache5HttpLoaderContextImpl.class.getClassLoader();
            // The two helper wrapper classes are loaded, in this order, before
            // ApacheRequestWrapper.
            ClassDefiner.loadClass("com.torrenex.agent.base.callee.context.impl.httpclient.ConfigurableRequestWrapper", loader);
            ClassDefiner.loadClass("com.torrenex.agent.base.callee.context.impl.httpclient.CancellableRequestWrapper", loader);
            Class wrapperClass = ClassDefiner.loadClass("com.torrenex.agent.base.callee.context.impl.httpclient.ApacheRequestWrapper", loader);
            if (wrapperClass != null) {
                wrapper = (RequestWrapperFactory) wrapperClass.getConstructor().newInstance();
            }
        } catch (Throwable t) {
        }
        // Reached with null when loading returned null or when anything above threw, which the
        // empty catch swallows.
        if (wrapper == null) {
            wrapper = new UnsuccessfulRequestWrapper();
        }
        requestWrapper = wrapper;
    }

    @Override
    public RequestWrapperFactory getRequestWrapper() {
        return requestWrapper;
    }

    @Override
    protected Apache5Hooks createReflectionHolder() {
        return new Apache5Hooks();
    }
}
