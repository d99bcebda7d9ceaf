package com.torrenex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines a metric that is recorded from the annotated method.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface MetricDef {
    /**
     * Required element with no default, so every use of MetricDef must give a value.
     */
    String value();

    /**
     * An empty line is the default when none is given.
     */
    String line() default "";

    MetricFormat format() default @MetricFormat;
}
