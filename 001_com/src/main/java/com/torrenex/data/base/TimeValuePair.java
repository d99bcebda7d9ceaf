/*
 * A long timestamp paired with an int value, read through two getters.
 */
package com.torrenex.data.base;

public interface TimeValuePair {

	long getTimestamp();

	int getValue();

}
