/*
 * Fixed set of value kinds held as constants of a class with a private constructor, so no other
 * code can create new kinds. There is no equals override, so kinds compare by identity; toString
 * returns the name.
 */
package com.torrenex.agent.base.interception;

public class ValueKind {

    public static final ValueKind OBJECT = new ValueKind("object");

    public static final ValueKind STRING = new ValueKind("string");

    /**
     * Kept separate from STRING, so a check for one under identity comparison never matches the
     * other.
     */
    public static final ValueKind INTERNED_STRING = new ValueKind("interned string");

    public static final ValueKind BOOLEAN = new ValueKind("boolean");

    public static final ValueKind INT = new ValueKind("int");

    public static final ValueKind LONG = new ValueKind("long");

    public static final ValueKind FLOAT = new ValueKind("float");

    public static final ValueKind DOUBLE = new ValueKind("double");

    private String name;

    private ValueKind(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
