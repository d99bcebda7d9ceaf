/*
 * Four method events: entry, exit, return and a thrown exception.
 */
package com.torrenex.agent.base.annotations.trace;

public enum EventType {
    ENTER, EXIT, RETURN, EXCEPTION
}
