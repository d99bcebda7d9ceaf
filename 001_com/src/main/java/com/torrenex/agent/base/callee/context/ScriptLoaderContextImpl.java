/*
 * Holds one process-wide concurrent map from token objects to CallDescriber.
 */
package com.torrenex.agent.base.callee.context;

import com.torrenex.agent.base.callback.CallDescriber;
import com.torrenex.agent.base.intercept.ScriptMapHolder;

import java.util.concurrent.ConcurrentHashMap;

public class ScriptLoaderContextImpl implements ScriptMapHolder {

    public static final ScriptLoaderContextImpl INSTANCE = new ScriptLoaderContextImpl();

    /**
     * Returned by reference, so every caller of getProbeScriptMap reads and mutates this same map.
     */
    private final ConcurrentHashMap<Object, CallDescriber> tokenToScript = new ConcurrentHashMap<Object, CallDescriber>();

    @Override
    public ConcurrentHashMap<Object, CallDescriber> getProbeScriptMap() {
        return tokenToScript;
    }

}
