/*
 * Tree grid used as a selector's selection component, backed by an InMemoryListProvider that also
 * serves as its data container.
 */
package com.torrenex.web.common.selector.grid;

import com.torrenex.agent.config.base.Bean;
import com.torrenex.vaadin.CustomTreeGrid;
import com.torrenex.web.common.containers.DataContainer;
import com.torrenex.web.common.containers.InMemoryListProvider;
import com.torrenex.web.common.selector.SelectionComponent;

import org.jetbrains.annotations.NotNull;

public class SelectorGrid<T extends Bean> extends CustomTreeGrid<T> implements SelectionComponent<T> {
  public SelectorGrid() {
    super();
    // getSelectorDataProvider and getContainer cast to this provider type, so replacing it with a
    // different provider makes them throw ClassCastException.
    setDataProvider(new InMemoryListProvider<>());
    addStyleName("selector-grid");
  }
  
  public InMemoryListProvider<T> getSelectorDataProvider() {
    return (InMemoryListProvider<T>)super.getDataProvider();
  }

  @Override
  public void selectExclusively(@NotNull T item) {
    // Clearing first leaves only this item selected, even in multi-select mode.
    deselectAll();
    select(item);
  }

  @Override
  public void scrollTo(int rowIndex) throws IllegalArgumentException {
    super.scrollTo(rowIndex);    
  }

  @Override
  public DataContainer<T> getContainer() {
    return getSelectorDataProvider();
  }
}
