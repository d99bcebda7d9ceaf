package com.torrenex.web.config.common.mbean.attributes;

import com.zendeno.mbean.MBeanTreeBuilder;
import com.zendeno.mbean.NodeFactory;
import com.torrenex.agent.mbean.MBeanResult;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.common.hierarchy.AbstractTreeGridView;
import com.torrenex.web.common.hierarchy.FilterCriteria;
import com.torrenex.web.common.hierarchy.HierarchyItem;
import com.torrenex.web.common.hierarchy.TreeDataProvider2;
import com.torrenex.web.common.responsive.ActionSwitcher;
import com.torrenex.web.common.responsive.Orientation;
import com.torrenex.web.common.responsive.ViewSize;
import com.vaadin.ui.Grid;
import com.vaadin.ui.renderers.HtmlRenderer;

import javax.management.MBeanAttributeInfo;
import javax.management.openmbean.OpenType;

/**
 * Tree UI component that shows the most recently retrieved attribute data.
 */
public class ObjectAttributeTree extends AbstractTreeGridView<ObjectAttributeTreeItem> implements NodeFactory<HierarchyItem, FilterCriteria>
{
  public static final String TREE_ID = "objectAttributes";

  public ObjectAttributeTree()
  {
    initTreeGrid();
  }

  @Override
  protected void initTreeGrid()
  {
    super.initTreeGrid();

    // adjust hierarchy column width-or-expand-ratio depending on browser size
    new ActionSwitcher(this, Orientation.HORIZONTAL, getNarrowThreshold(), viewSize ->
    {
      Grid.Column<?, ?> hierarchyColumn = getHierarchyColumn();
      if (viewSize == ViewSize.SMALL)
      {
        hierarchyColumn.setExpandRatio(1);
        hierarchyColumn.setWidthUndefined();
      }
      else
      {
        hierarchyColumn.setExpandRatio(0);
        hierarchyColumn.setWidth(getHierarchyWidth());
      }
    });
  }

  // Threshold under which expand ratio changes.
  protected int getNarrowThreshold()
  {
    // Width in pixels at which the hierarchy column stops using a fixed width.
    return 1100;
  }

  @Override
  protected TreeDataProvider2<ObjectAttributeTreeItem> createDataProvider()
  {
    return new TreeDataProvider2<>(ObjectAttributeTreeItem.class);
  }

  @Override
  protected String getIdPrefix()
  {
    return TREE_ID;
  }

  /**
   * Initialize the columns of the table.
   */
  @Override
  protected void initColumns()
  {
    setHierarchyColumn(addColumn(ObjectAttributeTreeItem::getName)
            .setCaption("Name")
            .setSortable(false)
            .setMinimumWidthFromContent(false)
            .setMinimumWidth(250));
    // Values are rendered as HTML, so getFormattedValue must return escaped markup.
    addColumn(ObjectAttributeTreeItem::getFormattedValue, new HtmlRenderer())
            .setCaption("Value")
            .setMinimumWidthFromContent(false)
            .setMinimumWidth(250)
            .setSortable(false)
            .setExpandRatio(1);
  }

  // Width of the hierarchy column when the view is not small.
  protected int getHierarchyWidth()
  {
    // Integration tests use a narrower 300 pixel column instead of 400.
    return TorrenexApplication.getInstance().isIntegrationTest() ? 300 : 400;
  }

  /**
   * Sets the result data with the attributes to show in the tree.
   */
  public void setResult(MBeanResult result, boolean expand)
  {
    FilterCriteria root = MBeanTreeBuilder.buildAttributeTree(result.getBeanInfo(), result.getValues(), this);
    // Expanding merges the new tree into the shown one, keeping its nodes and their expansion;
    // otherwise the selection is cleared and the tree is replaced from scratch (reset).
    if (expand)
    {
      updateFilter(root);
    }
    else
    {
      getSelectionModel().deselectAll();
      setActiveFilter(root, true);
    }
  }

  public FilterCriteria createFilterCriteria()
  {
    return new FilterCriteria(getDataProvider());
  }

  public ObjectAttributeTreeItem newAttributeNode(MBeanAttributeInfo attributeInfo, Object value, OpenType<?> openType)
  {
    return new AttributeNode(attributeInfo, value, openType);
  }

  public ObjectAttributeTreeItem newItem(String name, Object value, OpenType<?> openType)
  {
    return new ObjectAttributeTreeItem(name, value, openType);
  }

  @Override
  public ObjectAttributeTreeItem createNode(String name, Object value, OpenType<?> openType)
  {
    return newItem(name, value, openType);
  }

  @Override
  public ObjectAttributeTreeItem createAttributeNode(MBeanAttributeInfo attributeInfo, Object value, OpenType<?> openType)
  {
    return newAttributeNode(attributeInfo, value, openType);
  }

  @Override
  public FilterCriteria createRoot()
  {
    return createFilterCriteria();
  }
}
