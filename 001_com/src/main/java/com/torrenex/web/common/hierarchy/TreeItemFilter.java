/*
 * Accepts an item when the pattern list matches its name. With no pattern list every item is
 * accepted.
 */
package com.torrenex.web.common.hierarchy;

import com.torrenex.web.common.filterbar.FilterPatternList;

public class TreeItemFilter implements ItemFilter {

  private FilterPatternList filter;

  public TreeItemFilter(FilterPatternList filter) {
    this.filter = filter;
  }

  @Override
  public boolean accepts(HierarchyItem item) {
    if (filter == null) {
      return true;
    }
    return filter.matches(item.getName());
  }
}
