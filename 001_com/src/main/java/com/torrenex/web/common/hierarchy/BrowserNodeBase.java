/*
 * A tree node named by a fixed label. It displays getPrefix followed by the label, and the null
 * default prefix shows the bare label.
 */
package com.torrenex.web.common.hierarchy;

public class BrowserNodeBase extends HierarchyItem {

  private String label;

  public BrowserNodeBase(String label) {
    this.label = label;
  }

  protected String getPrefix() {
    return null;
  }

  @Override
  public Object getDisplayValue() {
    String prefix = getPrefix();
    return (prefix != null ? prefix : "") + getName();
  }

  @Override
  public String getName() {
    return label;
  }
}
