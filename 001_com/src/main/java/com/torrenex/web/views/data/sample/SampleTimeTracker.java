/*
 * Tree data provider for sample items that sums the time of the root's children each time a root
 * is set, before the base class takes over, so getTime reports the total for the latest root.
 */
package com.torrenex.web.views.data.sample;

import com.torrenex.web.common.hierarchy.FilterCriteria;
import com.torrenex.web.common.hierarchy.TreeDataProvider2;
import com.torrenex.web.views.data.calltree.AbstractSampleTreeItem;

/**
 * Keeps the summed time of the items given with the current root.
 */
public class SampleTimeTracker extends TreeDataProvider2<AbstractSampleTreeItem>
{
	private long time;

	public SampleTimeTracker()
	{
		super(AbstractSampleTreeItem.class);
	}

	@Override
	public void setRoot(FilterCriteria criteria)
	{
		time = sumLongs(criteria.getChildren(), AbstractSampleTreeItem::getTime);
		super.setRoot(criteria);
	}

	public long getTime()
	{
		return time;
	}
}
