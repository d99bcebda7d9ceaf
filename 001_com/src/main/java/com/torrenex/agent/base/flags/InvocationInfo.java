/*
 * Two callbacks taking an invocation's parameters and target, one also its return value.
 */
package com.torrenex.agent.base.flags;

public interface InvocationInfo {
    Object handle(Object previous, Object parameters, Object target);

    void handleEvent(Object o, Object args, Object self, Object returnValue);
}
