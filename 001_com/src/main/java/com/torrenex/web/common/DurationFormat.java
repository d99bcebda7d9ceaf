/*
 * Turns a millisecond duration into a single coarse unit with an English singular or plural label.
 */
package com.torrenex.web.common;

public class DurationFormat {
    private DurationFormat() {
    }

    /**
     * Each step divides with truncation and stops at the first unit below its limit. For example,
     * 90000 ms gives 90 s and then "1 minute". Negative input stays in seconds, and years count
     * 365 days with the remainder dropped.
     */
    public static String formatDuration(long millis) {
        long seconds = millis / 1000;
        if (seconds < 60) {
            return formatCount(seconds, "second", "seconds");
        }
        long minutes = seconds / 60;
        if (minutes < 60) {
            return formatCount(minutes, "minute", "minutes");
        }
        long hours = minutes / 60;
        if (hours < 24) {
            return formatCount(hours, "hour", "hours");
        }
        long days = hours / 24;
        if (days < 365) {
            return formatCount(days, "day", "days");
        }
        return formatCount(days / 365, "year", "years");
    }

    /**
     * Only a count of exactly 1 is singular, so 0 gives "0 seconds".
     */
    private static String formatCount(long count, String singular, String plural) {
        return count + " " + (count == 1 ? singular : plural);
    }
}
