package com.torrenex.agent.base.interception.params;

/**
 * Defines the source of a parameter defined in an interception advice method.
 */
public enum ParameterSource {
    
    /**
     * The profiler context.
     */
    CONTEXT,

    /**
     * A parameter of the current method, selected by an Index annotation.
     */
    PARAMETER,

    /**
     * The return value of the current method.
     */
    RETURN,

    /**
     * The instance on which the method is executed.
     */
    THIS,

    /**
     * The exception raised by the current method.
     */
    EXCEPTION,
    
    /**
     * The declaring class of the method being executed.
     */
    DECLARING_CLASS,

}
