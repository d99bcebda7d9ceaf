package com.torrenex.agent.base.util.common.lang.text;

public class StringUtils {

    private StringUtils() {
    }

    /**
     * True if value is null, empty or equal to other.
     */
    public static boolean equalsOrEmpty(String value, String other) {
        return value == null || value.isEmpty() || value.equals(other);
    }
}
