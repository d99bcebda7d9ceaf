/*
 * Selection window that lists the given VMs in a VmTreeData grid and shows the supplied title as
 * its help text.
 */
package com.torrenex.web.views.data.common.vmtree;

import com.torrenex.data.vmdata.VM;
import com.torrenex.web.common.hierarchyselect.HierarchySelectWindow;
import com.torrenex.web.common.hierarchyselect.SelectionListener2;
import com.torrenex.web.common.hierarchyselect.HierarchyTreeGrid;

import java.util.Collection;

@SuppressWarnings("serial")
public class VmTreeSelector extends HierarchySelectWindow {

	private Collection<VM> vms;
	private String title;

	public VmTreeSelector(Collection<VM> vms, SelectionListener2 listener, String title) {
		super(listener);
		// createTreeGrid and getHelpText read these fields, so they are assigned before
		// initWindow.
		this.vms = vms;
		this.title = title;
		initWindow();
	}

	@Override
	protected HierarchyTreeGrid createTreeGrid() {
		return new VmTreeData(vms);
	}

	@Override
	protected String getItemName(boolean plural) {
		return plural ? "VMs" : "VM";
	}

	@Override
	protected String getHelpText() {
		return title;
	}
}
