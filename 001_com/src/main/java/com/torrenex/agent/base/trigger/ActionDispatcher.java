package com.torrenex.agent.base.trigger;

import com.torrenex.agent.base.config.MethodIdentifier;
import com.torrenex.agent.base.trigger.action.Action;
import com.torrenex.agent.base.trigger.action.BarrierAction;
import com.torrenex.agent.base.trigger.action.ListenerAction;

import java.util.List;

/**
 * Runs the actions of a method invocation trigger. On entry the actions before a waitForFinish
 * barrier run with enter true; when the method exits or throws, those after it run with enter false.
 * Listener actions follow every entry, exit and exception. With ignoreRecursiveCalls, only the
 * outermost invocation on a thread counts.
 */
public class ActionDispatcher implements Listener {
    private final List<Action> actions;
    private final boolean ignoreRecursiveCalls;
    private volatile boolean enabled = true;
    private final ThreadLocal<int[]> depth = ThreadLocal.withInitial(() -> new int[1]);

    public ActionDispatcher(List<Action> actions, boolean ignoreRecursiveCalls) {
        this.actions = actions;
        this.ignoreRecursiveCalls = ignoreRecursiveCalls;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Counts the call depth even while disabled, so that a later exit is matched.
     */
    private boolean runs(boolean enter) {
        int[] d = depth.get();
        int outer = enter ? d[0]++ : --d[0];
        return enabled && TriggerRegistry.enabled && !(ignoreRecursiveCalls && outer > 0);
    }

    @Override
    public void onEnter(Class target, MethodIdentifier method, Object thiz, Object[] parameters) {
        if (runs(true)) {
            boolean after = false;
            for (Action action : actions) {
                if (action instanceof BarrierAction) {
                    after = true;
                } else if (action instanceof ListenerAction) {
                    ((ListenerAction) action).getListener().onEnter(target, method, thiz, parameters);
                } else if (!after) {
                    action.apply(true);
                }
            }
        }
    }

    @Override
    public void onExit(Class target, MethodIdentifier method, Object thiz) {
        if (runs(false)) {
            for (Action action : actions) {
                if (action instanceof ListenerAction) {
                    ((ListenerAction) action).getListener().onExit(target, method, thiz);
                }
            }
            applyAfterBarrier();
        }
    }

    @Override
    public void onException(Class target, MethodIdentifier method, Throwable ex) {
        if (runs(false)) {
            for (Action action : actions) {
                if (action instanceof ListenerAction) {
                    ((ListenerAction) action).getListener().onException(target, method, ex);
                }
            }
            applyAfterBarrier();
        }
    }

    private void applyAfterBarrier() {
        boolean after = false;
        for (Action action : actions) {
            if (after && !(action instanceof ListenerAction)) {
                action.apply(false);
            }
            after |= action instanceof BarrierAction;
        }
    }
}
