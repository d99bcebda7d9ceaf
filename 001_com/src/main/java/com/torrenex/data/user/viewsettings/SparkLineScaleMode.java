/*
 * Three scale modes for sparklines; unlike the other enums here, it has no display labels.
 */
package com.torrenex.data.user.viewsettings;

public enum SparkLineScaleMode {
	
	SEPARATE,
	GROUP,
	COMMON;
	
}
