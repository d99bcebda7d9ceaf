package com.torrenex.web.common.filterbar;

/**
 * Whether a matching term includes or excludes the item.
 */
public enum FilterMode {
    /**
     * Include items matching the term
     */
    INCLUDE(true),

    /**
     * Exclude items matching the term
     */
    EXCLUDE(false),
    ;

    private boolean included;

    FilterMode(boolean included) {
        this.included = included;
    }

    public boolean isIncluded() {
        return included;
    }
}
