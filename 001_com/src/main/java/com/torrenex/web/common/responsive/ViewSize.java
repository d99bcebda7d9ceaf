/*
 * The two modes a switcher picks between via its threshold check.
 */
package com.torrenex.web.common.responsive;

public enum ViewSize {
	SMALL, LARGE
}
