/*
 * Decides whether a value passes an ordered, non-empty list of include and exclude patterns.
 */
package com.torrenex.web.common.filterbar;

import java.util.List;

public class FilterPatternList {
    private List<FilterPattern> patterns;

    public FilterPatternList(List<FilterPattern> patterns) {
        this.patterns = patterns;
    }

    public List<FilterPattern> getPatterns() {
        return patterns;
    }

    public boolean matches(String value) {
        // Unmatched values get the opposite of the first pattern's mode, and the last matching
        // pattern wins: for "foo, -foobar", "foobar" is excluded, "food" included and "x"
        // excluded.
        boolean result = !patterns.get(0).isInclude();
        for (FilterPattern pattern : patterns) {
            if (pattern.matches(value)) {
                result = pattern.isInclude();
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return patterns.toString();
    }
}
