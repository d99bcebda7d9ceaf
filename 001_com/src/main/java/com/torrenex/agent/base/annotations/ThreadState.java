/*
 * Four thread states, each with a reset hook; both reset bodies are empty.
 */
package com.torrenex.agent.base.annotations;

public enum ThreadState {

    RUNNABLE, WAITING, BLOCKED, NETIO;

    public void resetState() {
    }

    public static void resetAll() {
    }
}
