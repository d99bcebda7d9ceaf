/*
 * One compiled filter term with its include or exclude mode, case-insensitive unless matchCase is
 * set.
 */
package com.torrenex.web.common.filterbar;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FilterPattern {
    private Matcher matcher;
    private FilterMode mode;

    public FilterPattern(String pattern, boolean matchCase, FilterMode mode) {
        matcher = Pattern.compile(pattern, matchCase ? 0 : Pattern.CASE_INSENSITIVE).matcher("");
        this.mode = mode;
    }

    public Matcher getMatcher() {
        return matcher;
    }

    public boolean matches(String value) {
        // Reuses one matcher and looks for the pattern anywhere in the value, so "ab" matches
        // "xaby"; calls must not overlap.
        return matcher.reset(value).find();
    }

    public boolean isInclude() {
        return mode.isIncluded();
    }

    @Override
    public String toString() {
        return mode + " " + matcher.pattern();
    }
}
