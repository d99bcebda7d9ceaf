/*
 * A multi-select window that shows the given groups in a GroupTree and reports the chosen nodes to
 * the listener passed in.
 */
package com.torrenex.web.config.admin.user;

import com.torrenex.data.config.GroupConfig;
import com.torrenex.web.common.hierarchyselect.HierarchyTreeGrid;
import com.torrenex.web.common.hierarchyselect.HierarchySelectWindow;
import com.torrenex.web.common.hierarchyselect.SelectionListener2;

import java.util.Collection;

public class GroupSelectorDialog extends HierarchySelectWindow {

    private Collection<GroupConfig> groups;

    public GroupSelectorDialog(SelectionListener2 listener, Collection<GroupConfig> groups) {
        super(listener);
        // The groups are stored before initWindow is called, so they are already set whenever
        // createTreeGrid builds the tree.
        this.groups = groups;
        initWindow();
    }

    @Override
    protected HierarchyTreeGrid createTreeGrid() {
        return new GroupTree(groups);
    }

    @Override
    protected String getItemName(boolean plural) {
        return plural ? "groups" : "group";
    }

    @Override
    protected boolean isMultiSelect() {
        return true;
    }

}
