/*
 * Extends the selection dialog with an optional remove action. When the side panel is on,
 * buildContent creates a RemoveNodeAction before the panel is built, so configureSidePanel can
 * place it. Removing asks for confirmation for each selected node, deletes that node and its
 * descendants from the grid's tree data depth-first, and then reloads the grid. The action is
 * enabled only for a non-empty selection that canRemoveAll accepts.
 */
package com.torrenex.web.common.hierarchyselect;

import com.welneria.framework.events.StringUtil;
import com.torrenex.web.common.UiUtils;
import com.torrenex.web.common.toolbarkit.ToolbarPanel;
import com.vaadin.data.TreeData;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class RemovableHierarchySelectWindow extends HierarchySelectWindow {

    private RemoveNodeAction removeAction;

    protected RemovableHierarchySelectWindow(SelectionListener2 listener) {
        super(listener);
    }

    protected abstract boolean isRemovable(HierarchyNode node);

    public RemoveNodeAction getRemoveAction() {
        // Without a side panel the action is never created, so null is returned.
        if (!hasSidePanel()) {
            return null;
        }
        return removeAction;
    }

    @Override
    protected void configureSidePanel(ToolbarPanel panel) {
        panel.addToolbarButton(removeAction);
    }

    @Override
    protected void buildContent(VerticalLayout layout) {
        if (hasSidePanel()) {
            // Must run before super.buildContent, which builds the side panel that adds this
            // action.
            addAction(removeAction = new RemoveNodeAction(this));
        }
        super.buildContent(layout);
    }

    /** Asks for confirmation, then removes a node and its children from the tree. */
    public void confirmRemove(HierarchyNode target) {
        UiUtils.showConfirmDialog("Remove " + StringUtil.capitalizeWords(getItemName(true)),
            "Do you really want to remove the selected " + getItemName(true) + "?",
            "Remove",
            "Cancel",
            e -> {
                // Focus goes back to the grid for any answer; only a result of 0 removes the node.
                getTreeGrid().focus();
                if (e == 0) {
                    removeNode(target);
                }
            });
    }

    private void removeNode(HierarchyNode target) {
        try {
            if (isRemovable(target)) {
                removeSubtree(target);
                getTreeGrid().reload();
            }
        } catch (SecurityException e1) {
            UiUtils.showNotificationLater(StringUtil.capitalize(getItemName(true)) + " could not be deleted", e1.getMessage());
        }
    }

    private void removeSubtree(HierarchyNode target) {
        TreeData<HierarchyNode> treeData = getTreeGrid().getTreeData();
        List<HierarchyNode> children = treeData.getChildren(target);
        if (children != null) {
            // Copy the list before modification.
            for (Iterator<HierarchyNode> iterator = new ArrayList<>(children).iterator(); iterator.hasNext();) {
                HierarchyNode child = iterator.next();
                // Children are handled before their parent, so the deepest nodes are removed
                // first.
                removeSubtree(child);
            }
        }
        // Remove from tree.
        treeData.removeItem(target);
    }

    public void removeSelected() {
        // Each selected node gets its own confirmation dialog.
        for (HierarchyNode node : getSelectedItems()) {
            confirmRemove(node);
        }
    }

    @Override
    protected void updateOkButton(Set<HierarchyNode> selectedItems) {
        super.updateOkButton(selectedItems);
        if (hasSidePanel()) {
            removeAction.setEnabled(selectedItems.size() > 0 && canRemoveAll(selectedItems));
        }
    }

    protected boolean canRemoveAll(Set<HierarchyNode> selectedItems) {
        return true;
    }

}
