/*
 * Carries two probe switches, includeChildren and recursive, with the same chained-setter and
 * freeze rules as ProbeFeatures. ProbeControl.setProbeFlags forwards includeChildren for every
 * probe, but recursive only for JDBC_PROBE.
 */
package com.torrenex.agent.base.api.probe;

public class ProbeFlags {

    public static final ProbeFlags DEFAULT = new ProbeFlags().freeze();

    /**
     * Its recursive switch stays false; to get a recursive setting, build a new unfrozen instance
     * and call setRecursive on it.
     */
    public static final ProbeFlags INCLUDE_CHILDREN = new ProbeFlags().setIncludeChildren(true).freeze();

    private boolean includeChildren = false;

    private boolean recursive = false;

    private boolean frozen = false;

    public ProbeFlags setIncludeChildren(boolean includeChildren) {
        checkNotFrozen();
        this.includeChildren = includeChildren;
        return this;
    }

    public ProbeFlags setRecursive(boolean recursive) {
        checkNotFrozen();
        this.recursive = recursive;
        return this;
    }

    public boolean getIncludeChildren() {
        return includeChildren;
    }

    public boolean getRecursive() {
        return recursive;
    }

    public ProbeFlags freeze() {
        this.frozen = true;
        return this;
    }

    private void checkNotFrozen() {
        if (this.frozen) {
            throw new UnsupportedOperationException("parameters are frozen");
        }
    }

}
