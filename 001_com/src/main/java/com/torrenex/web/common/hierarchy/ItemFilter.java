/*
 * Declares a test deciding whether a single HierarchyItem passes a filter.
 */
package com.torrenex.web.common.hierarchy;

public interface ItemFilter {
	public boolean accepts(HierarchyItem item);
}
