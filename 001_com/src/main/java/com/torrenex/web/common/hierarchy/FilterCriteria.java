package com.torrenex.web.common.hierarchy;

public class FilterCriteria extends HierarchyItem {

  public FilterCriteria(TreeDataProvider2<?> owner) {
    super(owner);
  }

  @Override
  public String getName() {
    return "<root>";
  }

  /**
   * Top-level children get no parent, so upward expansion and sibling navigation stop below this
   * root.
   */
  @Override
  public void addChild(HierarchyItem item) {
    super.addChild(item);
    item.detachParent();
  }
}
