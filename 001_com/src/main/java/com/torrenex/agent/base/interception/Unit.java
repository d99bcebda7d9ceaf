/*
 * Fixed set of measurement units held as constants of a class with a private constructor, so no
 * other code can create new units. Each constant is a single instance and can be compared with ==;
 * toString returns its label.
 */
package com.torrenex.agent.base.interception;

public class Unit {

    public static final Unit PLAIN = new Unit("plain");

    public static final Unit PER_SECOND = new Unit("per second");

    public static final Unit PERCENT = new Unit("percent");

    public static final Unit BYTES = new Unit("bytes");

    public static final Unit NANOSECONDS = new Unit("nanoseconds");

    public static final Unit MICROSECONDS = new Unit("microseconds");

    public static final Unit MILLISECONDS = new Unit("milliseconds");

    private String label;

    private Unit(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
