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
	 * Adds in the time and samples of each child as it is added; the cast means each child must be
	 * an AbstractSampleTreeItem.
	 */
	@Override
	public void onChildAdded(HierarchyItem child) {
		super.onChildAdded(child);
		accumulate((AbstractSampleTreeItem) child);
	}

	/**
	 * A copy starts again at zero, so it sums only the children added to it, for example those
	 * that pass a filter.
	 */
	@Override
	public HierarchyItem copyWithoutChildren() {
		SampleSummaryItem copy = (SampleSummaryItem) super.copyWithoutChildren();
		copy.clearTotals();
		return copy;
	}
}
