/*
 * Dialog that lets the user pick one saved set and load it into the source selector; its content
 * is an AddSetForm that records the picked set.
 */
package com.torrenex.web.common.selector.sets;

import com.welneria.framework.events.StringUtil;
import com.torrenex.agent.config.base.AbstractXmlBean;
import com.torrenex.data.config.sets.AbstractSet;
import com.torrenex.web.common.dialog.DialogHeader;
import com.torrenex.web.common.form.AbstractForm;

public class AddSetDialog<T extends AbstractXmlBean, S extends AbstractSet<T>> extends SelectorDialog<T, S> {
  private AddSetForm<T, S> form;

  public AddSetDialog(SetSupport<T,S,?> support) {
    super(support);
    initWindow();
  }

  @Override
  protected String getTitle() {
    return "Add " + StringUtil.capitalize(getSelector().getItemName(false));
  }

  @Override
  protected AbstractForm createContentField() {
    form = new AddSetForm<T, S>(this);
    return form;
  }

  @Override
  protected DialogHeader getHeader() {
    return new DialogHeader("open.svg", "Please select the " + getSelector().getItemName(false) + ".", getSelector().getLabel());
  }
  
  @Override
  protected void onValidated() {
    super.onValidated();
    // The dialog closes before loading, and loadSet ignores a null set, so confirming with nothing
    // picked only closes the dialog.
    dismiss();
    getSelector().loadSet(form.getSelectedSet());
  }
}
