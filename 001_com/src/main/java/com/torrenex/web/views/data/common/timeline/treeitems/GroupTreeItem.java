package com.torrenex.web.views.data.common.timeline.treeitems;

import com.torrenex.web.common.hierarchy.HierarchyItem;
import com.torrenex.web.views.data.common.treeitems.TransactionTreeItem;
import com.torrenex.web.common.widgets.IconSet;
import com.vaadin.server.FontIcon;

/**
 * A heading row that groups other rows; its time and count are the sums of its children.
 */
public class GroupTreeItem extends TransactionTreeItem {

	public static final FontIcon DEFAULT_ICON = IconSet.FOLDER4;

	private final String label;

	public GroupTreeItem(String label) {
		super(0, 0);
		this.label = label;
	}

	@Override
	public String getName() {
		return label;
	}

	@Override
	public long getTime() {
		long time = 0;
		for (HierarchyItem child : this) {
			time += ((TransactionTreeItem) child).getTime();
		}
		return time;
	}

	@Override
	public long getCount() {
		long count = 0;
		for (HierarchyItem child : this) {
			count += ((TransactionTreeItem) child).getCount();
		}
		return count;
	}
}
