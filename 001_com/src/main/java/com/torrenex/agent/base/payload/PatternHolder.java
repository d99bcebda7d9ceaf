/*
 * Declares the single accessor for a filter's pattern string; PayloadFilter implements it.
 */
package com.torrenex.agent.base.payload;

public interface PatternHolder {
    String getPattern();
}
