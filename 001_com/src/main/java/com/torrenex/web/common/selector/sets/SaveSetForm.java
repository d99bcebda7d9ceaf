/*
 * Form of the save-set dialog, with one name field bound to a SetName bean, shown above the list
 * of saved sets. Picking a set copies its name into the field, so reusing an existing name takes
 * one click, and a double-click also confirms.
 */
package com.torrenex.web.common.selector.sets;

import com.torrenex.agent.config.base.AbstractXmlBean;
import com.torrenex.data.config.sets.AbstractSet;
import com.torrenex.web.common.widgets.DoubleClickListener;
import com.vaadin.data.ValueProvider;
import com.vaadin.event.selection.SelectionListener;
import com.vaadin.server.Setter;
import com.vaadin.ui.Grid;
import com.vaadin.ui.TextField;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class SaveSetForm<T extends AbstractXmlBean, S extends AbstractSet<T>> extends SetFormBase<T, S> {
  private TextField nameField;

  public SaveSetForm(SaveSetDialog<T, S> window) {
    super(window);
  }
  
  /**
   * Trims only the ends, so "  daily " becomes "daily"; SetSupport compares and saves this trimmed
   * name.
   */
  public String getTrimmedName() {
    return getFormData().getName().trim();
  }
  
  @Override
  protected void postConstruct() {
    super.postConstruct();
    SetSelector<S> selector = getSetSupport().getSetSelector();
    selector.addSelectionListener((SelectionListener<S> & Serializable) e -> {
      // The save dialog's selector is multi-select, so only the first selected set fills the name;
      // an empty selection leaves the field unchanged.
      e.getFirstSelectedItem().ifPresent(this::fillName);
    });
    selector.addItemClickListener(new DoubleClickListener<S>() {
      @Override
      protected void onDoubleClick(Grid.ItemClick<S> event) {
        fillName(event.getItem());
        ((SelectorDialog)getController()).onOk();
      }
    });
  }

  private void fillName(S set) {
    nameField.setValue(set.getName());
  }

  @Override
  protected void createFields() {
    bindField(nameField = createNameField(), (ValueProvider<SetName, String> & Serializable)SetName::getName, (Setter<SetName, String> & Serializable)SetName::setName);
  }
  
  @NotNull
  private TextField createNameField() {
    return createTextField(SetName.NAME, "Name", "Please enter a name");
  }
  
}
