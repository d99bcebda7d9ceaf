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
   * Runs the calculator over the items of the given type below this root, so values that depend
   * on several items are set before the tree is shown. A null calculator does nothing.
   */
  public <T extends HierarchyItem> void addCalculator(Class<T> type, TreeVisitor<?, T> calculator) {
    findValue(type, calculator);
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
