/*
 * Identifies a method or field by name, JVM descriptor and static flag, with value equality so it
 * can key the sets and maps that choose which members get patched.
 */
package com.torrenex.agent.instrumentation.clients;

import org.jetbrains.annotations.NotNull;

public final class MemberKey {

    public final @NotNull String name;
    public final @NotNull String descriptor;
    /**
     * Part of identity: a static and an instance member with the same name and descriptor are
     * different keys.
     */
    public final boolean isStatic;

    public MemberKey(@NotNull String name, @NotNull String descriptor, boolean isStatic) {
        this.name = name;
        this.descriptor = descriptor;
        this.isStatic = isStatic;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        MemberKey that = (MemberKey)o;

        if (isStatic != that.isStatic)
            return false;
        if (!name.equals(that.name))
            return false;
        if (!descriptor.equals(that.descriptor))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = name.hashCode();
        result = 31 * result + descriptor.hashCode();
        result = 31 * result + (isStatic ? 1 : 0);
        return result;
    }

    /**
     * Compares against raw ASM visit arguments without building a key; for example access
     * ACC_PUBLIC|ACC_STATIC only matches a key whose isStatic is true.
     */
    public boolean matches(String name, String descriptor, int access) {
        return name.equals(this.name) && descriptor.equals(this.descriptor) && this.isStatic == PatchSupport.isStatic(access);
    }

    @Override
    public String toString() {
        return "Member{" +
                "name='" + name + '\'' +
                ", descriptor='" + descriptor + '\'' +
                ", isStatic=" + isStatic +
                '}';
    }
}
