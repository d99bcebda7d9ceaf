/*
 * Two ways a name filter string can be matched against names.
 */
package com.torrenex.annotation;

public enum FilterType2 {
    REGEX, WILDCARD
}
