/*
 * Runtime-retained method annotation that pairs an event type with a target Location and is
 * enabled unless set to false.
 */
package com.torrenex.agent.base.annotations.trace;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Intercepted {

    EventType type();

    Location location();

    boolean enabled() default true;
}
