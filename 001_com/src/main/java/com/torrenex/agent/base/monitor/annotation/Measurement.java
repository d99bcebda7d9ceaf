package com.torrenex.agent.base.monitor.annotation;

/**
 * Without a retention annotation this is class-retained only and not readable by reflection at
 * runtime.
 */
public @interface Measurement {
	Unit2 unit() default Unit2.PLAIN;

	/**
	 * Number of decimal places shown for the value.
	 */
	int precision() default 0;

	boolean cumulative() default false;
}
