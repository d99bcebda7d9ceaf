/*
 * Annotation value that describes a target method by its class, name, parameter types and return
 * type.
 */
package com.torrenex.agent.base.annotations.trace;

public @interface Location {

    String className();

    String methodName();

    String[] parameterTypes();

    String returnType();

    boolean required() default false;
}
