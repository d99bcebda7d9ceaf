package com.torrenex.agent.base.monitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method to be monitored.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Monitored {
	/**
	 * Display name under which the annotated method's value is reported.
	 */
	String name();

	String description() default "";

	/**
	 * Defaults to a plain, non-cumulative value shown with zero decimal places.
	 */
	Measurement measurement() default @Measurement;
}
