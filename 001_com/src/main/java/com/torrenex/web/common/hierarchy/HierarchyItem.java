package com.torrenex.web.common.hierarchy;

import com.zendeno.mbean.NamedTreeNode;
import com.torrenex.web.common.containers.HtmlUtils;
import com.torrenex.web.common.widgets.IconSet;
import com.vaadin.server.FontIcon;
import com.vaadin.server.Resource;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A tree node is an item of a tree of arbitrary (undefined) depth.
 */
public abstract class HierarchyItem implements NamedTreeNode<HierarchyItem>, Serializable,
    Cloneable, Iterable<HierarchyItem> {

  /**
   * A TreeVisitor whose visit delegates to visitBoolean. All other callbacks do nothing, and the
   * result is null.
   */
  public abstract static class HierarchyVisitor<T extends HierarchyItem> implements TreeVisitor<Boolean, T> {

    @Override
    public boolean descend(T item) {
      return true;
    }

    public Boolean visitBoolean(T item) {
      return null;
    }

    @Override
    public void leave(T item) {
    }

    @Override
    public void enter(T item) {
    }

    @Override
    public void begin() {
    }

    public Boolean defaultResult() {
      return null;
    }

    @Override
    public Boolean result() {
      return defaultResult();
    }

    @Override
    public Boolean visit(T item) {
      return visitBoolean(item);
    }
  }

  /**
   * The default implementation of a value based tree visitor. All descendants are visited and the
   * result is {@code null}.
   */
  public abstract static class ValueTreeVisitor<V, T extends HierarchyItem> implements TreeVisitor<V, T> {

    @Override
    public boolean descend(T item) {
      return true;
    }

    @Override
    public void leave(T item) {
    }

    @Override
    public void enter(T item) {
    }

    @Override
    public void begin() {
    }

    @Override
    public V result() {
      return null;
    }
  }

  /**
   * A visitor for {@link HierarchyItem#findValue(Class, TreeVisitor)}. The methods enter, visit,
   * descend and leave are invoked as the tree is traversed; begin and result are invoked afterwards
   * if no node yielded a value.
   * @param <V> the value type of the visitor
   * @param <T> the type of the visited nodes
   */
  public interface TreeVisitor<V, T extends HierarchyItem> {

    void enter(T item);

    void leave(T item);

    V visit(T item);

    boolean descend(T item);

    void begin();

    V result();
  }

  protected static final FontIcon arrowIcon = IconSet.ARROW_UP_LEFT;

  private List<HierarchyItem> children = new LinkedList<>();
  private HierarchyItem parent;
  /**
   * 0 means unassigned. addChild assigns a handle from the owner once, and both re-adding and
   * copies keep it.
   */
  private int handle;
  /**
   * This initializer calls an overridable method during construction. An override therefore sees
   * the subclass fields not yet initialized.
   */
  private boolean expanded = isDefaultExpanded();
  private TreeDataProvider2<?> owner;
  /**
   * The hash of the name is computed once, with 0 meaning not yet computed. A later name change
   * keeps the old hash.
   */
  private int hashCache;

  protected HierarchyItem() {
    this(null);
  }

  protected HierarchyItem(TreeDataProvider2<?> owner) {
    this.owner = owner;
  }

  public TreeDataProvider2<?> getOwner() {
    return owner;
  }

  /**
   * By default, all nodes are expanded.
   */
  protected boolean isDefaultExpanded() {
    return true;
  }

  @Override
  @NotNull
  public Iterator<HierarchyItem> iterator() {
    return children.iterator();
  }

  @Override
  public List<HierarchyItem> getChildren() {
    return Collections.unmodifiableList(children);
  }

  public HierarchyItem getParent() {
    return parent;
  }

  public int getHandle() {
    return handle;
  }

  public void clearChildren() {
    children.clear();
  }

  /**
   * Requires an owner, otherwise throws IllegalStateException. The child takes this node as its
   * parent and takes this node's owner. The child is not removed from any previous parent.
   * onChildAdded runs last.
   */
  @Override
  public void addChild(HierarchyItem item) {
    TreeDataProvider2<?> owner2 = getOwner();
    if (owner2 == null) {
      throw new IllegalStateException();
    }
    children.add(item);
    item.parent = this;
    item.owner = owner2;
    if (item.handle == 0) {
      item.handle = owner2.nextId();
    }
    onChildAdded(item);
  }

  public boolean hasChildren() {
    return children.size() > 0;
  }

  public int childCount() {
    return children.size();
  }

  public void removeChild(HierarchyItem child) {
    children.remove(child);
    child.parent = null;
  }

  public void onChildAdded(HierarchyItem child) {
  }

  @Override
  public void sortChildren(Comparator<HierarchyItem> comparator) {
    children.sort(comparator);
    for (HierarchyItem child : children) {
      child.sortChildren(comparator);
    }
  }

  /**
   * Package-private. FilterCriteria uses it to leave top-level children without a parent.
   */
  void detachParent() {
    parent = null;
  }

  /**
   * Returns whether {@link #findValue(Class, TreeVisitor)} yields a value.
   */
  public <T extends HierarchyItem> boolean matches(Class<T> type, TreeVisitor<?, T> visitor) {
    return findValue(type, visitor) != null;
  }

  /**
   * Walks depth-first through the subtree below this node and returns the first non-null value
   * of the visitor, otherwise its result.
   */
  public <V, T extends HierarchyItem> V findValue(Class<T> type, TreeVisitor<V, T> visitor) {
    // A null visitor yields null. begin and result are called only when no node yields a value.
    if (visitor != null) {
      V result = findValueInChildren(type, visitor);
      if (result != null) {
        return result;
      }
      visitor.begin();
      result = visitor.result();
      if (result != null) {
        return result;
      }
    }
    return null;
  }

  <V, T extends HierarchyItem> V findValueInChildren(Class<T> type, TreeVisitor<V, T> visitor) {
    for (HierarchyItem item : this) {
      // Every child is cast to type, so a node of another type throws ClassCastException.
      T it = type.cast(item);
      visitor.enter(it);
      V result = visitor.visit(it);
      if (result != null) {
        // Returning here skips leave for this node and for all open ancestors.
        return result;
      }
      // A node is always visited, but its subtree is searched only if descend returns true.
      if (visitor.descend(it) && it.hasChildren()) {
        result = it.findValueInChildren(type, visitor);
        if (result != null) {
          return result;
        }
      }
      visitor.leave(it);
    }
    return null;
  }

  /**
   * Returns a copy of the item without the children. The children property is empty and the parent is
   * {@code null}
   */
  public HierarchyItem copyWithoutChildren() {
    // Shallow clone: the handle, owner, expanded state, cached hash and subclass fields are
    // carried over. A fresh child list keeps the copy from sharing children with the original.
    try {
      HierarchyItem item = (HierarchyItem)clone();
      item.children = new LinkedList<>();
      item.parent = null;
      return item;
    } catch (CloneNotSupportedException ex) {
      // cannot happen - the interface is known to be implemented
      throw new RuntimeException(ex);
    }
  }

  public void setExpanded(boolean expanded) {
    this.expanded = expanded;
  }

  public boolean isExpanded() {
    return expanded;
  }

  /**
   * Returns the next sibling node or null if there are no more nodes.
   */
  public HierarchyItem nextSibling() {
    if (parent == null) {
      return null;
    } else {
      List<HierarchyItem> children  = parent.getChildren();
      int index = indexInParent();
      // The last child continues with its parent's next sibling. For example, if A has children B
      // and C, then C.nextSibling() is A's next sibling.
      if (index < children.size() - 1) {
        return children.get(index + 1);
      } else {
        return parent.nextSibling();
      }
    }
  }

  /**
   * Returns the previous sibling node or null if there are no more nodes.
   */
  public HierarchyItem previousSibling() {
    if (parent == null) {
      return null;
    } else {
      List<HierarchyItem> children  = parent.getChildren();
      int index = indexInParent();
      if (index > 0) {
        return children.get(index - 1);
      } else {
        // The first child continues with its parent's previous sibling, never with a descendant.
        return parent.previousSibling();
      }
    }
  }

  protected int indexInParent() {
    return parent.getChildren().indexOf(this);
  }

  /**
   * Appends an action link to this item.
   */
  protected void appendActionLink(StringBuilder html, String title, String action) {
    HtmlUtils.appendActionLink(html, title, action, getHandle());
  }

  /**
   * Appends a menu item to this item.
   */
  protected void appendMenuItem(StringBuilder html, String title, Resource icon, String action) {
    HtmlUtils.appendMenuItem(html, title, icon, action, getHandle());
  }

  /**
   * Handle a client side action for this item.
   */
  public void onClientAction(String command, AbstractTreeGridView<?> grid) {
  }

  /**
   * Identifies the item among its siblings of the same class when a new tree is merged into the
   * shown one.
   */
  public Object getKey() {
    return getName();
  }

  /**
   * Takes over the values of the matching item of a new tree; the base item has none.
   */
  public void copyStateFrom(HierarchyItem item) {
  }

  /**
   * Whether the item has children in the filtered tree.
   */
  public boolean matchesFilter() {
    return hasChildren();
  }

  public Object getDisplayValue() {
    return getName();
  }

  /**
   * Identity equality, so a copy is never equal to its original.
   */
  @Override
  public boolean equals(Object obj) {
    // Identity is sufficient
    return this == obj;
  }

  @Override
  public int hashCode() {
    if (hashCache == 0) {
      hashCache = getName().hashCode();
    }
    return hashCache;
  }
}
