/*
 * Key for a ConfigGroup child made of a path-segment name and a pool flag; equals and hashCode
 * both use both fields, so HashMap lookups match only when both agree. name must be non-null,
 * because both methods dereference it.
 */
package com.torrenex.agent.tools.config;

class GroupKey {
    String name;
    boolean pool;

    GroupKey(String name, boolean pool) {
        this.name = name;
        this.pool = pool;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GroupKey that = (GroupKey) o;

        if (pool != that.pool) return false;
        if (!name.equals(that.name)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = name.hashCode();
        // Folds the flag in as 1 or 0 on top of the name's hash, so ("a",true) and ("a",false)
        // usually hash apart.
        result = 31 * result + (pool ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "GroupIdentifier{" +
               "name='" + name + '\'' +
               ", pool=" + pool +
               '}';
    }
}
