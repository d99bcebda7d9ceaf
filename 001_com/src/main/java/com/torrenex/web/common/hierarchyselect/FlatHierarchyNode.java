package com.torrenex.web.common.hierarchyselect;

/**
 * Variant of the HierarchyNode whose equality ignores the memento, so nodes
 * with the same hierarchy path are treated as the same node.
 */
public class FlatHierarchyNode extends HierarchyNode {

    /**
     * Equal paths compare equal regardless of memento, so in flat mode such nodes share one map
     * entry.
     */
    public FlatHierarchyNode(String hierarchyPath, int count, Object memento) {
        super(hierarchyPath, count, memento);
    }

    @Override
    protected boolean isMementoSignificant() {
        return false;
    }

}
