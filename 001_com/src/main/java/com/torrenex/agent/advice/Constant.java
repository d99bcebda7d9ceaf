package com.torrenex.agent.advice;

/**
 * A field of an instrumented class as ClassVisitor.visitField reports it: access flags, name,
 * descriptor, signature and constant value.
 */
public class Constant {

    /**
     * Access flags of the field; no range is enforced.
     */
    public final int access;
    public final String name;
    public final String descriptor;
    public final String signature;
    public final Object value;

    /**
     * The parameter named data is stored as value; no argument is checked, so any of them may be
     * null.
     */
    public Constant(int access, String name, String descriptor, String signature, Object data) {
        this.access = access;
        this.name = name;
        this.descriptor = descriptor;
        this.signature = signature;
        this.value = data;
    }
}
