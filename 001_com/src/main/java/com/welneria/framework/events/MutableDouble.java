package com.welneria.framework.events;

/**
 * A double that can be changed in place, e.g. as a running maximum in a map. Starts at 0.
 */
public class MutableDouble {

    private double value;

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }
}
