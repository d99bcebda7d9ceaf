/*
 * Adds a surrounding-lines count, starting at five, to the case and regex flags inherited from
 * SearchSettings.
 */
package com.torrenex.data.user.viewsettings;

public class LogSearchSettings extends SearchSettings {
	
	private int surroundingLines = 5;

	public int getSurroundingLines() {
		return surroundingLines;
	}

	public void setSurroundingLines(int surroundingLines) {
		this.surroundingLines = surroundingLines;
	}
	
}
