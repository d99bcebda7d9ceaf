package com.torrenex.agent.base.support;

/**
 * Checked exception that wraps another throwable as its cause.
 */
public class InstrumentationException extends Exception {
    /**
     * Only wraps a cause; it carries no message of its own.
     */
    public InstrumentationException(Throwable cause) {
        super(cause);
    }

}
