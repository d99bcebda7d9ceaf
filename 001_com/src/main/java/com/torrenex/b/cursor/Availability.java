/*
 * Availability of a cursor's transaction data; only TRUE counts as usable, so DEV_MODE is treated
 * like FALSE.
 */
package com.torrenex.b.cursor;

public enum Availability {
    FALSE(false),
    DEV_MODE(false),
    TRUE(true);

    private final boolean usable;

    Availability(boolean usable) {
        this.usable = usable;
    }

    public boolean isUsable() {
        return usable;
    }
}
