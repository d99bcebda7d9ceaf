package com.torrenex.agent.base.trigger;

import com.torrenex.agent.base.config.MethodIdentifier;
import com.torrenex.agent.base.interception.InterceptionContext;
import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.base.interception.Interceptor;
import com.torrenex.agent.base.interception.MetaData;
import com.torrenex.agent.base.trigger.action.Action;
import com.torrenex.agent.base.trigger.action.DeferredAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The interception handler of the triggers: hands the entries and exits of the watched methods to
 * the dispatchers of their method invocation triggers, and runs the JVM stop triggers. Maps are
 * replaced, never changed, so intercepted calls read them without a lock.
 */
public class TriggerTracker implements Interceptor {
    private volatile Map<MethodIdentifier, ActionDispatcher[]> methods = new HashMap<MethodIdentifier, ActionDispatcher[]>();
    private volatile List<Trigger> jvmStopTriggers = new ArrayList<Trigger>();

    synchronized void addMethod(MethodIdentifier method, ActionDispatcher dispatcher) {
        Map<MethodIdentifier, ActionDispatcher[]> copy = new HashMap<MethodIdentifier, ActionDispatcher[]>(methods);
        ActionDispatcher[] old = copy.get(method);
        ActionDispatcher[] chain = new ActionDispatcher[old == null ? 1 : old.length + 1];
        if (old != null) {
            System.arraycopy(old, 0, chain, 0, old.length);
        }
        chain[chain.length - 1] = dispatcher;
        copy.put(method, chain);
        methods = copy;
    }

    synchronized void addJvmStop(Trigger trigger) {
        List<Trigger> copy = new ArrayList<Trigger>(jvmStopTriggers);
        copy.add(trigger);
        jvmStopTriggers = copy;
    }

    public synchronized void clear() {
        methods = new HashMap<MethodIdentifier, ActionDispatcher[]>();
        jvmStopTriggers = new ArrayList<Trigger>();
    }

    /**
     * Runs the actions of the active JVM stop triggers on the calling thread.
     */
    public void fireJvmStop() {
        for (Trigger trigger : jvmStopTriggers) {
            if (trigger.isActive()) {
                for (Action action : trigger.getActions()) {
                    if (action instanceof DeferredAction) {
                        ((DeferredAction) action).flush();
                    } else {
                        action.apply(true);
                    }
                }
            }
        }
    }

    /**
     * Stops the method invocation triggers; they stay registered but run no more actions.
     */
    public void stopAll() {
        for (ActionDispatcher[] chain : methods.values()) {
            for (ActionDispatcher dispatcher : chain) {
                dispatcher.setEnabled(false);
            }
        }
    }

    @Override
    public void interceptionEnter(InterceptionContext context, Object self, Class selfClass, String className, String methodName, String methodDescriptor, Object[] args) {
        MethodIdentifier method = new MethodIdentifier(className, methodName, methodDescriptor);
        ActionDispatcher[] chain = methods.get(method);
        if (chain != null) {
            for (ActionDispatcher dispatcher : chain) {
                dispatcher.onEnter(selfClass, method, self, args);
            }
        }
    }

    @Override
    public void interceptionExit(InterceptionContext context, Class selfClass, String className, String methodName, String methodDescriptor, Object result) {
        MethodIdentifier method = new MethodIdentifier(className, methodName, methodDescriptor);
        ActionDispatcher[] chain = methods.get(method);
        if (chain != null) {
            for (int i = chain.length - 1; i >= 0; i--) {
                chain[i].onExit(selfClass, method, result);
            }
        }
    }

    @Override
    public void interceptionExceptionExit(InterceptionContext context, Class selfClass, String className, String methodName, String methodDescriptor, Throwable error) {
        MethodIdentifier method = new MethodIdentifier(className, methodName, methodDescriptor);
        ActionDispatcher[] chain = methods.get(method);
        if (chain != null) {
            for (int i = chain.length - 1; i >= 0; i--) {
                chain[i].onException(selfClass, method, error);
            }
        }
    }

    @Override
    public InterceptionMethod[] getInterceptionMethods() {
        List<InterceptionMethod> result = new ArrayList<InterceptionMethod>();
        for (MethodIdentifier method : methods.keySet()) {
            result.add(new InterceptionMethod(method.getClassName(), method.getMethodName(), method.getSignature()));
        }
        return result.toArray(new InterceptionMethod[0]);
    }

    /**
     * Triggers record no data, so they describe none.
     */
    @Override
    public MetaData getMetaData() {
        return null;
    }
}
