/*
 * Grid selector that lists saved sets by name, single-select for loading and multi-select for
 * saving. It delegates loading, naming, the item class and persistence to its SetSupport: items
 * come from loadSets, and saving sends the selector's change set through saveChanges.
 */
package com.torrenex.web.common.selector.sets;

import com.welneria.framework.events.StringUtil;
import com.torrenex.agent.config.base.AbstractXmlBean;
import com.torrenex.data.config.sets.AbstractSet;
import com.torrenex.web.common.selector.grid.DefaultSelector;
import com.torrenex.web.common.selector.grid.SelectorGrid;
import com.vaadin.data.ValueProvider;
import com.vaadin.ui.Grid;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class SetSelector<S extends AbstractSet<? extends AbstractXmlBean>> extends DefaultSelector<S> {
  public static final String SELECTOR_ID = "setSelector";
  
  private SetSupport<?,S,?> support;
  private boolean singleSelect;
  private Grid.Column<S, String> nameColumn;

  public SetSelector(SetSupport<?,S,?> support, boolean singleSelect) {
    super();
    this.support = support;
    // These fields are assigned before initSelector, because the overrides below read support and
    // singleSelect.
    this.singleSelect = singleSelect;
    initSelector();
  }

  @Override
  @NotNull
  protected Grid.SelectionMode getSelectionMode() {
    return singleSelect ? Grid.SelectionMode.SINGLE : Grid.SelectionMode.MULTI;
  }

  @Override
  protected Grid.Column<S, ?> getSortColumn() {
    return nameColumn;
  }

  @Override
  protected void configureGrid(SelectorGrid<S> grid) {
    // Assigns nameColumn here, so getSortColumn is null until the grid has been configured.
    super.configureGrid(grid);
    // The single expanding column shows each set's name, with the singular item name as its
    // caption.
    nameColumn = grid.addColumn((ValueProvider<S, String> & Serializable)AbstractSet::getName)
      .setCaption(StringUtil.capitalize(getItemName(false)))
      .setExpandRatio(1);
    grid.setHeight("15em");
  }
  
  @Override
  protected void decorateTop(VerticalLayout layout) {
    super.decorateTop(layout);
    layout.setMargin(false);
    // The caption uses the plural item name, for example "Saved reports".
    setCaption("Saved " + getItemName(true));
  }
  
  @Override
  public String getSelectorId() {
    return SELECTOR_ID;
  }

  @Override
  protected Collection<? extends S> loadItems() throws RemoteException {
    return support.loadSets();
  }

  @Override
  protected void saveItems(List<S> items) throws RemoteException {
    // Persists the selector's change set through SetSupport.saveChanges, which passes it to the
    // remote service.
    support.saveChanges(getChangeSet());
  }

  @Override
  public Class<S> getItemClass() {
    return support.getSetClass();
  }

  @Override
  public String getItemName(boolean plural) {
    return support.getItemName(plural);
  }

}
