/*
 * Immutable, serializable pair of flags telling whether a snapshot exists before and after a given
 * one; both are fixed at construction and read through hasPrevious and hasNext.
 */
package com.torrenex.data.snapshot;

import java.io.Serializable;

public class SnapshotAvailableState implements Serializable {
	private final boolean previous;
	private final boolean next;

	public SnapshotAvailableState(boolean previous, boolean next) {
		super();
		this.previous = previous;
		this.next = next;
	}
	
	public boolean hasPrevious() {
		return previous;
	}
	
	public boolean hasNext() {
		return next;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append( "SnapshotAvailableState{" );
		sb.append( "hasPrevious=" ).append( previous );
		sb.append( ", hasNext=" ).append( next );
		sb.append( '}' );
		return sb.toString();
	}
}
