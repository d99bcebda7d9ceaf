/*
 * Tree data provider for end-user items that also stores the summed average page-load duration of
 * the root's children, which items read to scale their bars.
 */
package com.torrenex.web.views.data.enduser;

import com.torrenex.web.common.hierarchy.FilterCriteria;
import com.torrenex.web.common.hierarchy.TreeDataProvider2;

public class EndUserTreeContainer extends TreeDataProvider2<EndUserTreeItem> {

	private long totalDuration;
	private EndUserTreeGrid treeGrid;

	public EndUserTreeContainer(EndUserTreeGrid treeGrid) {
		super(EndUserTreeItem.class);
		this.treeGrid = treeGrid;
	}

	public EndUserTreeGrid getTreeGrid() {
		return treeGrid;
	}

	@Override
	public void setRoot(FilterCriteria filterCriteria) {
		// Summed before super.setRoot; for example, children averaging 100 and 300 give a total of
		// 400.
		totalDuration = sumLongs(filterCriteria.getChildren(), EndUserTreeItem::getAveragePageLoadDuration);
		super.setRoot(filterCriteria);
	}

	public long getTotalDuration() {
		return totalDuration;
	}
}
