/*
 * Form of the add-set dialog that tracks which saved set the user picks. It adds no fields of its
 * own; its content is the set selector that SetFormBase adds.
 */
package com.torrenex.web.common.selector.sets;

import com.torrenex.agent.config.base.AbstractXmlBean;
import com.torrenex.data.config.sets.AbstractSet;
import com.torrenex.web.common.widgets.DoubleClickListener;
import com.vaadin.event.selection.SelectionListener;
import com.vaadin.ui.Grid;

import java.io.Serializable;

public class AddSetForm<T extends AbstractXmlBean, S extends AbstractSet<T>> extends SetFormBase<T, S> {
  private S selectedSet;

  public AddSetForm(AddSetDialog<T, S> window) {
    super(window);
  }

  public S getSelectedSet() {
    return selectedSet;
  }

  @Override
  protected void createFields() {
  }

  @Override
  protected void postConstruct() {
    super.postConstruct();
    SetSelector<S> selector = getSelector();
    selector.addSelectionListener((SelectionListener<S> & Serializable) e -> {
      // The add dialog's selector is single-select, so the first selected item is the only one;
      // clearing the selection gives null and disables OK.
      selectedSet = e.getFirstSelectedItem().orElse(null);
      ((SelectorDialog)getController()).setOkEnabled(selectedSet != null);
    });
    selector.addItemClickListener(new DoubleClickListener<S>() {
      @Override
      protected void onDoubleClick(Grid.ItemClick<S> event) {
        // A double-click records the clicked set and confirms straight away.
        selectedSet = event.getItem();
        ((SelectorDialog)getController()).onOk();
      }
    });
    ((SelectorDialog)getController()).getButtonBar().setOkEnabled(false);
  }

  public void focus() {
    getSelector().focus();
  }
}
