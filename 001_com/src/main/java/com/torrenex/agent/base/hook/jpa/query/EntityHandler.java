package com.torrenex.agent.base.hook.jpa.query;

/**
 * Per-thread handler of the entity operations, created lazily by StatementRecorder.ThreadState.
 * None of the probes asks it for anything yet.
 */
public class EntityHandler {
}
