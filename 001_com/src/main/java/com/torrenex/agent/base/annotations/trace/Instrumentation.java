/*
 * Runtime-retained method annotation that pairs an event type with a target Location; recording of
 * arguments and of the result both stay off unless set.
 */
package com.torrenex.agent.base.annotations.trace;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Instrumentation {

    EventType type();

    Location location();

    boolean recordArguments() default false;

    boolean recordResult() default false;
}
