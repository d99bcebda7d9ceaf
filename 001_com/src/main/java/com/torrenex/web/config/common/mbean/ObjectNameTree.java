/*
 * Shows MBean object names as a menu tree with HTML captions, and acts as the node factory that
 * ObjectNameTreeBuilder calls to build that tree. selectNames passes the names and this tree to
 * the builder, which gets its root from createRoot and its nodes from createNode. A key string
 * plus a name becomes an MBeanNode, and a bare name becomes a FolderNode. Only MBeanNode entries
 * get a click command, and that command reveals the node.
 */
package com.torrenex.web.config.common.mbean;

import com.welneria.framework.events.NameFormatter;
import com.zendeno.mbean.KeyedNodeFactory;
import com.zendeno.mbean.ObjectNameTreeBuilder;
import com.torrenex.web.common.hierarchy.TreeMenuBar;
import com.torrenex.web.common.hierarchy.FilterCriteria;
import com.torrenex.web.common.hierarchy.HierarchyItem;
import com.torrenex.web.common.hierarchy.TreeDataProvider2;
import com.torrenex.web.common.filterbar.FilterBar;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.Notification;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

/**
 * Tree that shows the object names of MBeans.
 */
public class ObjectNameTree extends TreeMenuBar<BrowserNode> implements KeyedNodeFactory<HierarchyItem, FilterCriteria>
{
  public static final String TREE_ID = "objectNameTree";

  public ObjectNameTree()
  {
    initTree();
  }

  @Override
  protected void initTree()
  {
    super.initTree();
    // HTML mode lets item captions render markup, such as the span that formatPair produces.
    setContentMode(ContentMode.HTML);
    setId(TREE_ID);
  }

  @Override
  protected TreeDataProvider2<BrowserNode> createDataProvider()
  {
    return new TreeDataProvider2<>(BrowserNode.class);
  }

  @Override
  protected String getCaptionPrefix()
  {
    return TREE_ID;
  }

  public FilterCriteria createFilterCriteria()
  {
    return new FilterCriteria(getDataProvider());
  }

  public BrowserNode createItem(String keyString, String name)
  {
    return new MBeanNode(keyString, name);
  }

  public BrowserNode createItem(String name)
  {
    return new FolderNode(name);
  }

  @Override
  public String formatPair(String keyString, String name)
  {
    // With name n and key string k, the result is the formatted n followed by the formatted k in
    // square brackets inside a disabled-text span. With a null key string, only the formatted n is
    // returned.
    String formattedValue = NameFormatter.formatName(name, false, false);
    if (keyString == null)
    {
      return formattedValue;
    }
    else
    {
      String formattedKeys = NameFormatter.formatName(keyString, false, false);
      return formattedValue + " <span class=\"disabled-text\">[" + formattedKeys + "]</span>";
    }
  }

  public void selectNames(Collection<String> names)
  {
    // Builds a tree of nodes from the names through this factory and shows it in place of the
    // current tree, keeping the expanded and selected nodes (no reset).
    setActiveFilter(ObjectNameTreeBuilder.buildTree(names, this), false);
  }

  public BrowserNode getSelectedItem()
  {
    // An empty selection gives null. With several items selected, the one returned depends on the
    // set's iteration order.
    Set<BrowserNode> selected = getSelectedItems();
    if (selected.size() > 0)
    {
      return selected.iterator().next();
    }
    else
    {
      return null;
    }
  }

  @Override
  public void applyFilter()
  {
    super.applyFilter();
    if (!isAttached())
    {
      Notification.show("The list of MBeans has been updated");
    }
  }

  @Override
  public void attach()
  {
    super.attach();
    if (isAutoExpand())
    {
      expandMatchingItems();
    }
  }

  @Override
  protected FilterBar<?> createCaptionHelper()
  {
    FilterBar<?> filterBar = super.createCaptionHelper();
    filterBar.addStyleName("small-margin");
    filterBar.setMargin(true);
    return filterBar;
  }

  @Override
  protected MenuBar.Command createCommand(HierarchyItem node)
  {
    if (node instanceof MBeanNode)
    {
      // The intersection cast makes the lambda serializable along with the component. Folder nodes
      // fall through to null and get no command.
      return (MenuBar.Command & Serializable)(item -> revealItem((MBeanNode)node));
    }
    return null;
  }

  @Override
  protected String getEmptyTitle()
  {
    return "Select MBean";
  }

  @Override
  public BrowserNode createNode(String name)
  {
    return createItem(name);
  }

  @Override
  public BrowserNode createNode(String keyString, String name)
  {
    return createItem(keyString, name);
  }

  @Override
  public FilterCriteria createRoot()
  {
    return createFilterCriteria();
  }
}
