/*
 * Units a metric value can be given in, with PLAIN as MetricFormat's default.
 */
package com.torrenex.annotation;

public enum MetricUnit {
    PLAIN, PER_SECOND, PERCENT, MILLISECONDS, MICROSECONDS, NANOSECONDS, BYTES
}
