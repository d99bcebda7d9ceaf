package com.torrenex.web.common.hierarchy;

public interface SortableItem {

	/**
	 * Count reported by the item.
	 */
	int getCount();
}
