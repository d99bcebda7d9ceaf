/*
 * Builds a selector whose content is a SelectorGrid whose rows can be reordered by drag and drop.
 * createContent builds the grid, registers it as the selector component and then configures it.
 * Listeners and drop handling all reach the grid through getGrid cast to SelectorGrid, so a
 * subclass must not swap in another grid type. A drop reorders items inside the grid's in-memory
 * list provider, and the raw Grid overrides just cast and forward to the typed factory methods.
 */
package com.torrenex.web.common.selector.grid;

import com.torrenex.agent.config.base.Bean;
import com.torrenex.web.common.containers.InMemoryListProvider;
import com.torrenex.web.common.selector.SelectorModel;
import com.vaadin.data.provider.DataProviderListener;
import com.vaadin.event.selection.SelectionListener;
import com.vaadin.shared.ui.grid.DropLocation;
import com.vaadin.shared.ui.grid.DropMode;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.components.grid.GridDragSource;
import com.vaadin.ui.components.grid.GridDropEvent;
import com.vaadin.ui.components.grid.GridDropTarget;
import com.vaadin.ui.components.grid.ItemClickListener;

import org.jetbrains.annotations.NotNull;

public abstract class DragDropSelector<T extends Bean, M extends SelectorModel> extends AbstractSelector<T, M> {
  protected SelectorGrid<T> createGrid() {
    SelectorGrid<T> grid = new SelectorGrid<>();
    setSelectorComponent(grid);
    configureGrid(grid);
    return grid;
  }

  protected void configureGrid(SelectorGrid<T> grid) {
    initGrid(grid);
  }

  @Override
  protected boolean allowManualOrdering() {
    return true;
  }
  
  @Override
  public void addDataListener(DataProviderListener<T> listener) {
    getDataContainer().addDataProviderListener(listener);
  }
  
  public void addSelectionListener(SelectionListener<T> listener) {
    ((SelectorGrid<T>)getGrid()).addSelectionListener(listener);
  }
  
  public void addItemClickListener(ItemClickListener<T> listener) {
    ((SelectorGrid<T>)getGrid()).addItemClickListener(listener);
  }
  
  /** Determines the type of drop possible for this grid.  The default is to only allow drops
   * between rows.  Subclasses may override. */
  @Override
  @NotNull
  protected DropMode getDropMode() {
    return DropMode.BETWEEN;
  }
  
  @NotNull
  protected GridDropTarget<T> createDropTarget(SelectorGrid<T> grid, DropMode dropMode) {
    return new GridDropTarget<>(grid, dropMode);
  }
  
  @NotNull
  protected GridDragSource<T> createDragSource(SelectorGrid<T> grid) {
    return new GridDragSource<>(grid);
  }

  @Override
  protected void onDrop(T draggedItem, GridDropEvent<T> event) {
    // moves the dragged item directly below or above the target row
    event.getDropTargetRow().ifPresent(target -> {
      // Dropping a row onto itself leaves the order unchanged.
      if (target.equals(draggedItem)) {
        return;
      }
      InMemoryListProvider<T> provider = ((SelectorGrid<T>)getGrid()).getSelectorDataProvider();
      // The item is removed before it is reinserted, so it appears only once. BELOW puts it after
      // the target and any other location puts it before, so dropping C below A in A,B,C yields
      // A,C,B.
      provider.removeItem(draggedItem);
      if (event.getDropLocation() == DropLocation.BELOW) {
        provider.insertAfter(target, draggedItem);
      } else {
        provider.insertBefore(target, draggedItem);
      }
    });
  }
  
  @NotNull
  @Override
  protected GridDragSource createDragSource(Grid grid) {
    return createDragSource((SelectorGrid)grid);
  }

  @NotNull
  @Override
  protected GridDropTarget createDropTarget(Grid grid, DropMode mode) {
    return createDropTarget((SelectorGrid)grid, mode);
  }

  @Override
  protected Component createContent() {
    return createGrid();
  }

}
