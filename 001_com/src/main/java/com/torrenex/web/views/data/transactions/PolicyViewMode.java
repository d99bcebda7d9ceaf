package com.torrenex.web.views.data.transactions;

/**
 * Presentation of transactions with potentially multiple policies
 */
public enum PolicyViewMode {

    /** Policies are shown separately */
    SPLIT("Split"),

    /** Policies are merged */
    MERGE("Merge"),

    /**
     * The lone semicolon ends the constant list after a trailing comma, so new constants can be
     * added without touching other lines.
     */
    ;

    private String label;

    PolicyViewMode(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }

}
