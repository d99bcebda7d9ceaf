package com.welneria.framework.events;

import com.torrenex.agent.util.ClassNames;

import java.util.Locale;

/**
 * String helpers for captions and identifiers.
 */
public class StringUtil {

    private StringUtil() {
    }

    public static int countOccurrences(char c, String text) {
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == c) {
                count++;
            }
        }
        return count;
    }

    /**
     * "slow events" gives "Slow events".
     */
    public static String capitalize(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        return ClassNames.capitalize(text);
    }

    public static String decapitalize(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        return Character.toLowerCase(text.charAt(0)) + text.substring(1);
    }

    /**
     * "group configurations" gives "Group Configurations".
     */
    public static String capitalizeWords(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        boolean start = true;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            sb.append(start ? Character.toUpperCase(c) : c);
            start = Character.isWhitespace(c);
        }
        return sb.toString();
    }

    /**
     * The noun with its indefinite article by its first letter: "action" gives "an action".
     */
    public static String withArticle(String noun) {
        boolean vowel = !noun.isEmpty() && "aeiou".indexOf(noun.toLowerCase(Locale.ENGLISH).charAt(0)) >= 0;
        return (vowel ? "an " : "a ") + noun;
    }

    public static String repeat(String text, int count) {
        return text.repeat(Math.max(0, count));
    }
}
