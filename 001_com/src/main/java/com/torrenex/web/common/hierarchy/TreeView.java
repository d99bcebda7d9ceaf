package com.torrenex.web.common.hierarchy;

import com.torrenex.web.common.filterbar.FilterBar;

public interface  TreeView {

  FilterBar<?> getFilterBar();

  ItemFilter getItemFilter();

  /**
   * When true, FilterFactory keeps filtering below a match and collapses non-matching ancestors.
   * When false, everything below a match is kept.
   */
  boolean isAutoExpand();

  /**
   * Returns true if the item should be expanded.
   */
  boolean isHighlighted(HierarchyItem item);

  /**
   * Returns true if the item and all its descendants should be hidden.
   */
  boolean isDisabled(HierarchyItem item);
}
