/*
 * Extends a tree view with a MenuBar that mirrors the tree. Each filter refresh rebuilds the menu
 * under a single title item, and the title shows the selected leaf's name or the empty title.
 * initTree must run before refreshFilter or setContentMode, because both use the menu bar it
 * creates. Subclasses supply the command for each item, and a branch with a command gets an extra
 * "Overview" entry.
 */
package com.torrenex.web.common.hierarchy;

import com.vaadin.event.selection.SelectionListener;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.MenuBar.Command;
import com.vaadin.ui.MenuBar.MenuItem;

import java.io.Serializable;
import java.util.Set;

/**
 * A tree with a menu bar that mirrors its items.
 */
public abstract class TreeMenuBar<T extends HierarchyItem> extends AbstractTreeView<T> {

  public static final String menuTreeId = "menuTree";

  private MenuBar menuBar;
  private MenuItem titleItem;

  @Override
  protected void initTree() {
    super.initTree();
    menuBar = new MenuBar();
    menuBar.setId(menuTreeId);
    titleItem = menuBar.addItem("");
    addSelectionListener((SelectionListener & Serializable) event -> updateTitle());
    updateTitle();
  }

  private void updateTitle() {
    Set<T> selected = getSelectedItems();
    T value = selected.isEmpty() ? null : selected.iterator().next();
    // Only a selected leaf names the title. A selected branch or an empty selection shows
    // getEmptyTitle, and when several items are selected the first one from the set is used.
    if (value != null && !value.hasChildren()) {
      titleItem.setText(value.getName());
    } else {
      titleItem.setText(getEmptyTitle());
    }
  }

  protected abstract String getEmptyTitle();

  protected abstract MenuBar.Command createCommand(HierarchyItem item);

  public MenuBar getMenuBar() {
    return menuBar;
  }

  public void revealItem(T item) {
    expandParent(item);
    select(item);
  }

  @Override
  protected void refreshFilter(FilterCriteria filterHierarchy, boolean expand) {
    super.refreshFilter(filterHierarchy, expand);
    rebuildMenu(filterHierarchy);
  }

  /**
   * Also allows HTML content in the menu bar when the mode is HTML.
   */
  @Override
  public void setContentMode(ContentMode contentMode) {
    super.setContentMode(contentMode);
    menuBar.setHtmlContentAllowed(contentMode == ContentMode.HTML);
  }

  @Override
  public void attach() {
    super.attach();
    expandSelected();
  }

  private void expandSelected() {
    Set<T> selected = getSelectedItems();
    if (selected.size() > 0) {
      expandParent(selected.iterator().next());
    }
  }

  @SuppressWarnings("unchecked")
  private void expandParent(T item) {
    HierarchyItem parent = item.getParent();
    // The root FilterCriteria is never expanded, and nothing is expanded while the view is
    // detached; attach calls expandSelected again.
    if (parent != null && !(parent instanceof FilterCriteria) && isAttached()) {
      expand((T)parent);
    }
  }

  private void rebuildMenu(FilterCriteria filterHierarchy) {
    titleItem.removeChildren();
    addMenuItems(titleItem, filterHierarchy);
  }

  private void addMenuItems(MenuItem parent, HierarchyItem item) {
    for (HierarchyItem child : item.getChildren()) {
      Command command = createCommand(child);
      boolean hasChildren = child.hasChildren();
      // A branch gets no command on its own entry, and recursion then adds its children. For
      // example, a branch "Net" with a command gets a "Net Overview" entry first, followed by its
      // children.
      MenuItem menuItem = parent.addItem(child.getName(), hasChildren ? null : command);
      if (hasChildren) {
        menuItem.setStyleName("sub-menu");
        if (command != null) {
          menuItem.addItem(child.getName() + " Overview", command);
        }
      }
      addMenuItems(menuItem, child);
    }
  }
}
