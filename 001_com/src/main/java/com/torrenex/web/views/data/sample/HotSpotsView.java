/*
 * Variant of the sample tree grid for hot spots. It reports the HOT_SPOTS tree type to the
 * exporter, uses the export file name "sampleHotSpots", and turns off expand-all.
 */
package com.torrenex.web.views.data.sample;

import com.torrenex.report.CallTreeExporter;
import com.torrenex.web.common.hierarchy.HierarchyItem;

public class HotSpotsView extends SampleTreeGrid {

	public HotSpotsView(boolean showRate) {
		super(showRate);
	}

	@Override
	protected boolean shouldExpandAll() {
		return false;
	}

	/**
	 * This and isRootItem use the same test, so an item with no parent counts as both top level
	 * and root.
	 */
	public boolean isTopLevel(HierarchyItem item) {
		return item.getParent() == null;
	}

	public boolean isRootItem(HierarchyItem item) {
		return item.getParent() == null;
	}

	@Override
	protected CallTreeExporter.TreeView getTreeType() {
		return CallTreeExporter.TreeView.HOT_SPOTS;
	}

	@Override
	public String getFileName() {
		return "sampleHotSpots";
	}
}
