/*
 * Builds a tree of group hierarchy paths split on '/', with the root labelled "All JVMs" and no
 * count column. populate adds one node per group at its path, each with count 1. createNode gives
 * every leaf a VmIdentifier of type GROUP for its path. appendName reads that identifier to prefix
 * the group type, and selectors map it back to a group.
 */
package com.torrenex.web.config.admin.user;

import com.torrenex.agent.config.VmType;
import com.torrenex.data.config.GroupConfig;
import com.torrenex.data.vmdata.VmIdentifier;
import com.torrenex.web.common.hierarchyselect.HierarchyNode;
import com.torrenex.web.common.hierarchyselect.HierarchyTreeGrid;
import com.torrenex.web.config.common.format.GroupTypeFormatter;

import java.util.Collection;

public class GroupTree extends HierarchyTreeGrid {

    private Collection<GroupConfig> groups;

    public GroupTree(Collection<GroupConfig> groups) {
        this.groups = groups;
        // groups is assigned before postConstruct is called, which runs the base setup and then
        // expands every node.
        postConstruct();
    }

    @Override
    protected boolean hasCountColumn() {
        return false;
    }

    @Override
    protected void populate() {
        for (GroupConfig group : groups) {
            addNodeWithValue(group.getHierarchyPath(), 1, group.getGroupIdentifier());
        }
    }

    @Override
    protected HierarchyNode createNode(String parentPath, int count, Object value, boolean leaf) {
        if (leaf) {
            // Leaves ignore the passed value and carry a GROUP-typed VmIdentifier built from their
            // path; inner nodes keep the base behaviour.
            return new HierarchyNode(parentPath, count, new VmIdentifier(parentPath, VmType.GROUP));
        } else {
            return super.createNode(parentPath, count, value, false);
        }
    }

    @Override
    protected void postConstruct() {
        super.postConstruct();
        expandAll();
    }

    @Override
    protected String getNameCaption() {
        return "Group";
    }

    @Override
    public char getPathSeparator() {
        return '/';
    }

    @Override
    protected boolean hasRootLabel() {
        return true;
    }

    @Override
    protected String getRootLabel() {
        return "All JVMs";
    }

    @Override
    protected void appendName(HierarchyNode item, StringBuilder text) {
        // The type marker is taken from the node's VmIdentifier memento and written before the
        // base name.
        GroupTypeFormatter.appendGroupType(text, ((VmIdentifier) item.getMemento()).getType());
        super.appendName(item, text);
    }

}
