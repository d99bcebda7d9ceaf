/*
 * Holds one timestamp and int value, given directly or copied from another TimeValuePair, and has
 * no setters.
 */
package com.torrenex.data.base;

import com.google.common.primitives.Longs;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class SyntheticTimeValuePair implements TimeValuePair, Serializable, 
		Comparable<SyntheticTimeValuePair> {
	private long timestamp;
	private int value;
	
	public SyntheticTimeValuePair(long timestamp, int value) {
		this.timestamp = timestamp;
		this.value = value;
	}
	
	/**
	 * Reads both values once at construction, so later changes to the source pair do not show
	 * here.
	 */
	public SyntheticTimeValuePair(TimeValuePair pair) {
		this(pair.getTimestamp(), pair.getValue());
	}

	/* (non-Javadoc)
	 * @see com.torrenex.data.base.TimeValuePair#getTimestamp()
	 */
	@Override
	public long getTimestamp() {
		return timestamp;
	}

	/* (non-Javadoc)
	 * @see com.torrenex.data.base.TimeValuePair#getValue()
	 */
	@Override
	public int getValue() {
		return value;
	}

	
	@Override
	public int compareTo(@NotNull SyntheticTimeValuePair other) {
		return Longs.compare(timestamp, other.timestamp);
	}

}
