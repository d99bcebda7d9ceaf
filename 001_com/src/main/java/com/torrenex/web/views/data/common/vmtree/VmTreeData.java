/*
 * Tree grid that lists the given VMs, fully expanded, with each name prefixed by its group type
 * and '/' as the path separator.
 */
package com.torrenex.web.views.data.common.vmtree;

import com.torrenex.data.vmdata.VM;
import com.torrenex.web.common.hierarchyselect.HierarchyNode;
import com.torrenex.web.common.hierarchyselect.HierarchyTreeGrid;
import com.torrenex.web.config.common.format.GroupTypeFormatter;

import java.util.Collection;

public class VmTreeData extends HierarchyTreeGrid {

	private Collection<VM> vms;

	public VmTreeData(Collection<VM> vms) {
		// vms is assigned before postConstruct, because populate reads it.
		this.vms = vms;
		postConstruct();
	}
	
	@Override
	protected boolean hasCountColumn() {
		return false;
	}

	@Override
	protected void populate() {
		for (VM vm : vms) {
			addNodeWithValue(vm.getName(), 1, vm);
		}
	}

	@Override
	protected void postConstruct() {
		super.postConstruct();
		expandAll();
	}

	@Override
	protected String getNameCaption() {
		return "VM";
	}

	@Override
	public char getPathSeparator() {
		return '/';
	}

	@Override
	protected void appendName(HierarchyNode node, StringBuilder sb) {
		// Casts each node's memento to VM and writes the group type text before the node's name.
		VM vm = (VM) node.getMemento();
		GroupTypeFormatter.appendGroupType(sb, vm.getType());
		super.appendName(node, sb);
	}
}
