package com.torrenex.agent.base.support;

/**
 * Describes the target method of a hook method
 */
public @interface Target {
    /**
     * @return the name of the target
     */
    String name();
    /**
     * @return the parameter types of the target method
     */
    JvmType[] parameterTypes() default {};
    /**
     * @return the target index, -1 if none is given
     */
    int index() default -1;
}
