/*
 * Runtime-retained method annotation with one required attribute, the event type, and nothing
 * else.
 */
package com.torrenex.agent.base.annotations.trace;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface MethodTrace {

    EventType type();
}
