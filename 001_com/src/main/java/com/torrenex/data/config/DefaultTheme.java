/*
 * Two themes, whose toString returns a readable label instead of the constant name.
 */
package com.torrenex.data.config;

public enum DefaultTheme {
	LIGHT("Light"),
	DARK("Dark");
	
	private String label;
	
	private DefaultTheme(String label) {
		this.label = label;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Enum#toString()
	 */
	@Override
	public String toString() {
		return label;
	}
}
