package com.torrenex.agent.advice;

/**
 * A constant described by an opcode together with its owner, name, descriptor and value.
 */
public class Constant {

    /**
     * Opcode of the instruction this constant describes; no range is enforced.
     */
    public final int opcode;
    public final String owner;
    public final String name;
    public final String desc;
    public final Object value;

    /**
     * The parameter named data is stored as value; no argument is checked, so any of them may be
     * null.
     */
    public Constant(int opcode, String owner, String name, String desc, Object data) {
        this.opcode = opcode;
        this.owner = owner;
        this.name = name;
        this.desc = desc;
        this.value = data;
    }
}
