package com.torrenex.agent.base.trigger.action;

import com.torrenex.agent.base.trigger.Listener;

/**
 * An action that follows the watched method itself: its listener gets the entry, exit and exception
 * of every invocation. Applied outside a method invocation, it does nothing.
 */
public abstract class ListenerAction extends Action {
    private final Listener listener;

    protected ListenerAction(Listener listener) {
        this.listener = listener;
    }

    public Listener getListener() {
        return listener;
    }

    @Override
    public void apply(boolean enter) {
    }
}
