package com.torrenex.agent.base.support;

/**
 * State of an instrumentation: enabled, disabled or unchanged.
 */
public enum InstrumentationState {
    /**
     * UNCHANGED means the current state is kept as is.
     */
    ENABLED,
    DISABLED,
    UNCHANGED
}
