/*
 * Value object for one method-call instruction, used both to record call sites in a scan and to
 * look up which calls an editor rewrites.
 */
package com.torrenex.agent.instrumentation.clients;

import org.jetbrains.annotations.NotNull;

public final class MethodInsn {

    /**
     * The opcode is part of equality, so INVOKESTATIC and INVOKEVIRTUAL of the same owner, name
     * and descriptor differ; the instruction's interface flag is not stored and never affects
     * equality.
     */
    public final int opcode;
    public final @NotNull String owner;
    public final @NotNull String name;
    public final @NotNull String descriptor;

    public MethodInsn(int opcode, @NotNull String owner, @NotNull String name, @NotNull String descriptor) {
        this.opcode = opcode;
        this.owner = owner;
        this.name = name;
        this.descriptor = descriptor;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        MethodInsn that = (MethodInsn)o;

        if (opcode != that.opcode)
            return false;
        if (!owner.equals(that.owner))
            return false;
        if (!name.equals(that.name))
            return false;
        if (!descriptor.equals(that.descriptor))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = opcode;
        result = 31 * result + owner.hashCode();
        result = 31 * result + name.hashCode();
        result = 31 * result + descriptor.hashCode();
        return result;
    }
}
