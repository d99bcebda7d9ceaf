/*
 * Shared base for the set dialogs' forms. It keeps a SetName as the form bean, reaches SetSupport
 * through the controlling SelectorDialog, and adds that support's set selector after the
 * superclass's extra content.
 */
package com.torrenex.web.common.selector.sets;

import com.torrenex.agent.config.base.AbstractXmlBean;
import com.torrenex.data.config.sets.AbstractSet;
import com.torrenex.web.common.form.AbstractForm;
import com.vaadin.ui.VerticalLayout;

public abstract class SetFormBase<T extends AbstractXmlBean, S extends AbstractSet<T>> extends AbstractForm {
  private SetName data = new SetName();
  
  protected SetFormBase(SelectorDialog<T, S> dialog) {
    super(dialog);
  }
  
  protected SetSelector<S> getSelector() {
    return getSetSupport().getSetSelector();
  }
  
  protected SetSupport<T,S,?> getSetSupport() {
    // The controller must be a SelectorDialog, whose getSelector returns the SetSupport rather
    // than a grid.
    return ((SelectorDialog<T,S>)getController()).getSelector();
  }
  
  @Override
  protected Object getBean() {
    return getFormData();
  }

  protected SetName getFormData() {
    return data;
  }
  
  @Override
  protected void buildExtraContent(VerticalLayout layout) {
    super.buildExtraContent(layout);
    layout.addComponent(getSelector());
  }

}
