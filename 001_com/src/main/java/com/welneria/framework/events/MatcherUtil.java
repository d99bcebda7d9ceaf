package com.welneria.framework.events;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Matches names against a filter text: each word of the filter is searched for, ignoring case,
 * with '*' standing for any characters.
 */
public class MatcherUtil {

    private MatcherUtil() {
    }

    /**
     * No matchers for an empty or null filter.
     */
    public static Matcher[] createMatchers(String filter, MatchOptions options) {
        if (filter == null || filter.trim().isEmpty()) {
            return new Matcher[0];
        }
        String[] words = filter.trim().split("\\s+");
        Matcher[] matchers = new Matcher[words.length];
        for (int i = 0; i < words.length; i++) {
            String regex = Arrays.stream(words[i].split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining(".*"));
            matchers[i] = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher("");
        }
        return matchers;
    }

    /**
     * True when any matcher finds its word in the text, or when there are no matchers.
     */
    public static boolean matchesAny(String text, Matcher[] matchers) {
        if (matchers.length == 0) {
            return true;
        }
        for (Matcher matcher : matchers) {
            if (matcher.reset(text).find()) {
                return true;
            }
        }
        return false;
    }
}
