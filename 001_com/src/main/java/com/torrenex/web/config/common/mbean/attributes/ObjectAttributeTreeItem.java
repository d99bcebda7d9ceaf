/*
 * Holds one row of the attribute tree: a name, a raw value and an optional open type. The value is
 * rendered as HTML with action links. Strings over 100 characters get a "[show]" link that opens
 * the full text in a DetailWindow. copyStateFrom refreshes the value and type from a freshly built
 * item and keeps the name.
 */
package com.torrenex.web.config.common.mbean.attributes;

import com.welneria.framework.events.NameFormatter;
import com.zendeno.mbean.OpenTypedValue;
import com.zendeno.mbean.ValueFormatter;
import com.torrenex.web.common.containers.HtmlUtils;
import com.torrenex.web.common.hierarchy.AbstractTreeGridView;
import com.torrenex.web.common.hierarchy.TreeItemActions;
import com.torrenex.web.common.hierarchy.HierarchyItem;

import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

/**
 * Tree node used for displaying an MBean or any of its attributes.
 */
public class ObjectAttributeTreeItem extends HierarchyItem implements OpenTypedValue, TreeItemActions
{
  private static final String SHOW_ACTION = "show";

  // fields corresponding to the table columns
  private String name;
  private Object value;
  private OpenType<?> openType;

  public ObjectAttributeTreeItem(String name, Object value, OpenType<?> openType)
  {
    this.name = name;
    this.value = value;
    this.openType = openType;
  }

  @Override
  public String getName()
  {
    return name;
  }

  public String getFormattedValue()
  {
    // The value is formatted by its open type and then passed through NameFormatter.
    String displayValue = NameFormatter.formatValue(ValueFormatter.format(value, openType), false);
    if (ValueFormatter.isComplex(value, openType))
    {
      // for complex values use less-contrast text
      displayValue = disabledText(displayValue);
    }
    // The action links come from addTreeItemActions on this item.
    return HtmlUtils.cellHtmlWithActions(displayValue, true, this);
  }

  private String disabledText(String text)
  {
    return "<span class=\"disabled-text\">" + text + "</span>";
  }

  /**
   * Access the original value.
   */
  protected Object getRawValue()
  {
    return value;
  }

  @Override
  public OpenType<?> getOpenType()
  {
    return openType;
  }

  @Override
  public void addTreeItemActions(StringBuilder actions)
  {
    // Null values and arrays get no link.
    if (value != null && !ValueFormatter.isArray(value))
    {
      // A value counts as a string when its open type is SimpleType.STRING, or when there is no
      // open type and the value is a String.
      if ((openType == null && value instanceof String) || (openType == SimpleType.STRING))
      {
        // For example, a 150-character string gets the link, while one of exactly 100 characters
        // does not.
        if (value.toString().length() > 100)
        {
          // show the detail button if the string is too long to display in table
          appendActionLink(actions, "[show]", SHOW_ACTION);
        }
      }
    }
  }

  @Override
  public void onClientAction(String actionId, AbstractTreeGridView<?> treeGrid)
  {
    super.onClientAction(actionId, treeGrid);
    if (actionId.equals(SHOW_ACTION))
    {
      // The value is non-null here, because the show link is only added for non-null values.
      new DetailWindow(value.toString()).open();
    }
  }

  @Override
  public void copyStateFrom(HierarchyItem fresh)
  {
    super.copyStateFrom(fresh);
    // The cast assumes the fresh item has the same class as this one.
    ObjectAttributeTreeItem freshAttribute = (ObjectAttributeTreeItem)fresh;
    value = freshAttribute.getRawValue();
    openType = freshAttribute.getOpenType();
  }
}
