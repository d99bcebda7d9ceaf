package com.torrenex.agent.base.hook.jpa.query.queries;

/**
 * Per-thread handler of the query executions, created lazily by StatementRecorder.ThreadState.
 * None of the probes asks it for anything yet.
 */
public class QueryHandler {
}
