/*
 * Runtime-retained method annotation that names a target Location; it is enabled by default, while
 * argument and result recording default to off.
 */
package com.torrenex.agent.base.annotations.trace;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Observed {

    Location location();

    boolean enabled() default true;

    boolean recordArguments() default false;

    boolean recordResult() default false;
}
