/*
 * Format settings for a recorded metric; by default the unit is PLAIN and the scale is 0.
 */
package com.torrenex.annotation;

public @interface MetricFormat {
    MetricUnit value() default MetricUnit.PLAIN;

    int scale() default 0;

    boolean stacked() default false;
    
    boolean groupAverage() default true;
}
