package com.welneria.framework.events;

/**
 * Options for matching names against a filter.
 */
public class MatchOptions {

    private final boolean inverted;

    public MatchOptions(boolean inverted) {
        this.inverted = inverted;
    }

    /**
     * Keep the names that do not match.
     */
    public boolean isInverted() {
        return inverted;
    }
}
