package com.torrenex.data.base;

/**
 * Common behaviour of time ranges.
 */
public interface TimeRangeInterval {
	/**
	 * A time span, in units set by the implementations.
	 */
	long getTimeExtent();
	boolean isAutoUpdateSupported();
}
