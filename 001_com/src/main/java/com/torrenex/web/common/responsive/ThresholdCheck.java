/*
 * Decides from browser window size whether the view counts as SMALL.
 */
package com.torrenex.web.common.responsive;

@FunctionalInterface
public interface ThresholdCheck {

	boolean isBelowThreshold(int browserWindowWidth, int browserWindowHeight);

}
