package com.torrenex.agent.base.support;

/**
 * Marks this method as a hook method
 */
public @interface Hook {
    /**
     * @return the hooked target method's name
     */
    String name();

    /**
     * @return the priority
     */
    int priority() default 0;

    /**
     * Defaults leave types unspecified; UNKNOWN has an empty descriptor.
     */
    JvmType[] parameterTypes() default {};
    JvmType[] exceptionTypes() default {};
    JvmType returnType() default JvmType.UNKNOWN;

    int flags() default 0;

}
