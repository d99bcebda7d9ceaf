package com.torrenex.web.common.hierarchyselect;

import java.util.List;

/**
 * Receives the nodes chosen when the dialog is confirmed.
 */
public interface SelectionListener2 {

    /**
     * @param selectedItems
     *            List of the selected nodes.
     */
    void selectionPerformed(List<HierarchyNode> selectedItems);
}
