package com.torrenex.agent.base.util.collections.longs.hash;

import java.util.NoSuchElementException;

/**
 * The exceptions the long collections throw. Every method throws.
 */
public final class Checks {

    private Checks() {
    }

    /** For an index outside from..to, both inclusive. */
    public static void checkIndex(int index, int from, int to) {
        throw new IndexOutOfBoundsException("Index " + index + " is not in " + from + ".." + to);
    }

    public static void checkNegative(String name, String value) {
        throw new IllegalArgumentException(name + " must not be negative: " + value);
    }

    public static void unsupported(String operation) {
        throw new UnsupportedOperationException(operation);
    }

    public static void noSuchElement() {
        throw new NoSuchElementException();
    }

    public static void noPreviousElement() {
        throw new NoSuchElementException("no previous element");
    }

    public static void noElementToSet() {
        throw new IllegalStateException("no element to set");
    }

    public static void illegalState() {
        throw new IllegalStateException();
    }

    public static void impossible() {
        throw new InternalError();
    }
}
