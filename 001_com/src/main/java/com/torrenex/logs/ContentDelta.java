/*
 * Carries the lines a log tail buffered since the previous read, plus a rotated flag telling the
 * reader to drop what it already shows.
 */
package com.torrenex.logs;

import java.io.Serializable;
import java.util.List;

public class ContentDelta implements Serializable {

	private final List<String> lines;
	private final boolean      rotated;

	public ContentDelta(final List<String> lines, final boolean rotated){
		this.lines = lines;
		this.rotated = rotated;
	}
	
	public List<String> getLines() {
		return lines;
	}
	
	public boolean getRotated(){
		return rotated;
	}
	
	@Override
	public String toString() {
		// Reports only the line count, not the lines themselves.
		return "ContentDelta{" +
		       "line count=" + lines.size() +
		       ", rotated=" + rotated +
		       '}';
	}
}
