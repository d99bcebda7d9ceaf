/*
 * A toolbar button labelled Remove that calls back into its RemovableHierarchySelectWindow.
 * execute runs removeSelected, and the description text uses the owner's plural item name.
 */
package com.torrenex.web.common.hierarchyselect;

import com.torrenex.web.common.toolbarkit.ToolbarAction;
import com.torrenex.web.common.widgets.IconSet;

public class RemoveNodeAction extends ToolbarAction {

    public static final String ACTION_ID = "removeNodeAction";

    private RemovableHierarchySelectWindow owner;

    public RemoveNodeAction(RemovableHierarchySelectWindow owner) {
        super("Remove", 46, null, IconSet.CANCEL_CIRCLE);
        this.owner = owner;
    }

    @Override
    public String getElementId() {
        return ACTION_ID;
    }

    @Override
    public String getDescription() {
        return "Remove the currently selected " + owner.getItemName(true);
    }

    @Override
    public void execute() {
        // The owning window handles the confirmation and the removal.
        owner.removeSelected();
    }

}
