package com.torrenex.agent.base.support;

/**
 * Constants map to JVM type descriptors; fromDescriptor("I") yields INT and an unknown string
 * throws.
 */
public enum JvmType {
    OBJECT("Ljava/lang/Object;"),
    CLASS("Ljava/lang/Class;"),
    THROWABLE("Ljava/lang/Throwable;"),
    CALLABLE("Ljava/util/concurrent/Callable;"),
    RUNNABLE("Ljava/lang/Runnable;"),
    BOOLEAN("Z"),
    CHAR("C"),
    BYTE("B"),
    SHORT("S"),
    INT("I"),
    FLOAT("F"),
    LONG("J"),
    DOUBLE("D"),
    VOID("V"),
    /**
     * fromDescriptor("") yields UNKNOWN.
     */
    UNKNOWN("");

    private final String descriptor;

    JvmType(String descriptor) {
        this.descriptor = descriptor;
    }

    public String getDescriptor() {
        return descriptor;
    }

    public static JvmType fromDescriptor(String str) {
        for (JvmType type : values()) {
            if (type.getDescriptor().equals(str)) {
                return type;
            }
        }
        throw new IllegalArgumentException("unknown descriptor "+str);
    }
}
