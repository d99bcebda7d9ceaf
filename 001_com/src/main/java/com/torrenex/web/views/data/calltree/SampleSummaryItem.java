package com.torrenex.web.views.data.calltree;

import com.torrenex.web.common.hierarchy.HierarchyItem;

/**
 * Summary row that starts at zero time and collects the time of its children.
 */
public abstract class SampleSummaryItem extends AbstractSampleTreeItem {

	protected SampleSummaryItem() {
		super(0);
	}

	/**
	 * Runs the base accumulate and then adds in the child's time and samples; the cast means each
	 * child must be an AbstractSampleTreeItem.
	 */
	@Override
	public void accumulate(HierarchyItem child) {
		super.accumulate(child);
		accumulate((AbstractSampleTreeItem) child);
	}
}
