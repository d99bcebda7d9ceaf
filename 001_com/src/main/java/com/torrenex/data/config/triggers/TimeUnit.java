package com.torrenex.data.config.triggers;

public enum TimeUnit {
    SECONDS("second", "seconds", 1000L),
    MINUTES("minute", "minutes", 60_000L),
    HOURS("hour", "hours", 3_600_000L);

    private final String singular;
    private final String plural;
    private final long millis;

    TimeUnit(String singular, String plural, long millis) {
        this.singular = singular;
        this.plural = plural;
        this.millis = millis;
    }

    /**
     * The unit's name for the given count, e.g. "1 minute" but "5 minutes".
     */
    public String getName(int count) {
        return count == 1 ? singular : plural;
    }

    public long getNanos(int count) {
        return java.util.concurrent.TimeUnit.MILLISECONDS.toNanos(millis * count);
    }

    @Override
    public String toString() {
        return plural;
    }
}
