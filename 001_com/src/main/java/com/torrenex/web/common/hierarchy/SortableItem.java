package com.torrenex.web.common.hierarchy;

public interface SortableItem {

	/**
	 * Sorting position among siblings; lower values come first.
	 */
	int getSortIndex();
}
