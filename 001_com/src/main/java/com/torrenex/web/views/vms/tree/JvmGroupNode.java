/*
 * Group row whose child count, sort key and description all come from summing its children's child
 * counts. A VmNode counts as one, so nested groups add up the VMs beneath them.
 */
package com.torrenex.web.views.vms.tree;

import com.welneria.framework.events.NameFormatter;
import com.torrenex.data.vmdata.VmDataHolder;
import com.torrenex.web.common.hierarchy.HierarchyItem;
import com.torrenex.web.common.hierarchy.SortableItem;
import com.torrenex.web.views.sparklines.VmTreeGrid;

public class JvmGroupNode extends AbstractVmNode implements SortableItem {
	public JvmGroupNode(VmDataHolder holder, VmTreeGrid panel) {
		super(holder, panel);
	}

	@Override
	public long getSortKey() {
		return getChildCount();
	}

	@Override
	public int getChildCount() {
		int sum = 0;
		// Every child must be an AbstractVmNode or the cast throws.
		for (HierarchyItem vmNode : getChildren()) {
			sum += ((AbstractVmNode) vmNode).getChildCount();
		}
		return sum;
	}

	@Override
	public String getName() {
		// The root identifier is shown as "All JVMs" instead of a formatted name.
		if (getHolder().getVm().getQualifiedIdentifier().isRoot()) {
			return "All JVMs";
		}
		return NameFormatter.format(getVmName(), false, false);
	}

	@Override
	public String getDescription() {
		return "<b>" + getChildCount() + "</b> JVMs";
	}
	
	@Override
	public int getSortIndex() {
		return -1;
	}
}
