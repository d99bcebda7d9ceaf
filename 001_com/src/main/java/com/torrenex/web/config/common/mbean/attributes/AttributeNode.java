package com.torrenex.web.config.common.mbean.attributes;

import com.zendeno.mbean.ValueEditSpec;
import com.zendeno.mbean.ValueFormatter;
import com.torrenex.web.common.UiUtils;
import com.torrenex.web.common.hierarchy.AbstractTreeGridView;
import com.torrenex.web.config.common.mbean.MBeanBrowser;

import javax.management.MBeanAttributeInfo;
import javax.management.openmbean.OpenType;

/**
 * Attribute node that can be edited and shows details if the value is too long to display completely.
 */
public class AttributeNode extends ObjectAttributeTreeItem
{
  public static final String EDIT_LABEL = "[edit]";
  private static final String EDIT_ACTION = "edit";

  // MBean metadata
  private MBeanAttributeInfo attributeInfo;

  /**
   * Constructor taking the attribute information, the value and the optional type.
   */
  public AttributeNode(MBeanAttributeInfo attributeInfo, Object value, OpenType<?> type)
  {
    super(attributeInfo.getName(), value, type);
    this.attributeInfo = attributeInfo;
  }

  @Override
  public void addTreeItemActions(StringBuilder builder)
  {
    super.addTreeItemActions(builder);
    // Editing is offered only for writable attributes whose open type is simple, since the dialog
    // edits one scalar value.
    if (attributeInfo.isWritable() && ValueFormatter.isSimple(getOpenType()))
    {
      appendActionLink(builder, EDIT_LABEL, EDIT_ACTION);
    }
  }

  @Override
  public void onClientAction(String actionId, AbstractTreeGridView<?> treeGrid)
  {
    super.onClientAction(actionId, treeGrid);
    // The superclass handles its own actions first; this node only reacts to the edit action.
    if (actionId.equals(EDIT_ACTION))
    {
      // The browser is found as an ancestor of the grid, so the tree must be placed inside an
      // MBeanBrowser.
      MBeanBrowser browser = UiUtils.getAncestor(treeGrid, MBeanBrowser.class);
      new EditAttributeDialog(attributeInfo, new ValueEditSpec(getOpenType(), attributeInfo.getType(), getName(), getRawValue()), browser).open();
    }
  }
}
