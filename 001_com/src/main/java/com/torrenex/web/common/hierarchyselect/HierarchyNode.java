/*
 * A tree entry identified by a separator-delimited path, holding a mutable element count and an
 * optional memento object. Equality and hashing use the path, plus the memento unless a subclass
 * turns isMementoSignificant off. Both also require exactly the same class.
 */
package com.torrenex.web.common.hierarchyselect;

import java.util.Objects;

public class HierarchyNode {

    private String hierarchyPath;
    private int count;
    private Object memento;

    public HierarchyNode(String hierarchyPath, int count, Object memento) {
        this.hierarchyPath = hierarchyPath;
        this.count = count;
        this.memento = memento;
    }

    public String getHierarchyPath() {
        return hierarchyPath;
    }

    public int getCount() {
        return count;
    }

    /**
     * Count takes no part in equals or hashCode, so raising it leaves the node findable as a hash
     * key.
     */
    public void addCount(int value) {
        count += value;
    }

    public Object getMemento() {
        return memento;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        HierarchyNode that = (HierarchyNode) o;

        // hierarchyPath must be non-null, both here and in hashCode.
        if (!hierarchyPath.equals(that.hierarchyPath)) {
            return false;
        }
        if (isMementoSignificant() && !Objects.equals(memento, that.memento)) {
            return false;
        }
        return true;
    }

    /**
     * Returning false makes nodes with equal paths equal, whatever their mementos.
     */
    protected boolean isMementoSignificant() {
        return true;
    }

    @Override
    public int hashCode() {
        int result = hierarchyPath.hashCode();
        if (isMementoSignificant()) {
            result = 31 * result + (memento != null ? memento.hashCode() : 0);
        }
        return result;
    }

    @Override
    public String toString() {
        return "HierarchyNode{" + "hierarchyPath='" + hierarchyPath + '\'' + ", memento=" + memento + '}';
    }

}
