/*
 * Runtime-retained annotation for types whose required value is a name string, with optional flags
 * that default to including arguments and timing but not the result.
 */
package com.torrenex.agent.base.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ProfiledType {

    String value();

    String description() default "";

    boolean includeArguments() default true;

    boolean includeResult() default false;

    boolean includeTiming() default true;

    /**
     * Falls back to Enum.class itself when no enum type is supplied.
     */
    Class<? extends Enum> declaringType() default Enum.class;
}
