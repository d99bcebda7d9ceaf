/*
 * Lists the timeline choices, and toString gives each one's readable label instead of its constant
 * name.
 */
package com.torrenex.data.dashboard;

public enum TimelineType {

    ALL("All transactions"),
    WEB("Web requests");

    private String label;

    TimelineType(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }

}
