package com.torrenex.agent.base.monitor.annotation;

/**
 * Units a measured value can be reported in.
 */
public enum Unit2 {
	PLAIN, PER_SECOND, PERCENT, MILLISECONDS, MICROSECONDS, BYTES
}
