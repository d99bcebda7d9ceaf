/*
 * Adapts the key-based selector API to selectors that have a single unkeyed form. Its final
 * overrides ignore the SelectorModel key and route to keyless hooks: wizard steps, help, the
 * selected item and the edit form come from createWizardSteps, the createDefault help methods,
 * createDefaultItem and createDataProvider. toSelectorKey always yields null.
 */
package com.torrenex.web.common.selector.grid;

import com.torrenex.agent.config.base.Bean;
import com.torrenex.web.common.selector.SelectorModel;
import com.torrenex.web.common.selector.edit.AbstractEditForm;
import com.torrenex.web.common.selector.edit.EditFormBase;
import com.torrenex.web.common.selector.edit.SelectorHelp;
import com.torrenex.web.common.selector.wizard.WizardStep2;

import java.util.List;

public abstract class SelectorBase<T extends Bean> extends DragDropSelector<T, SelectorModel> {

  protected abstract AbstractEditForm<T> createDataProvider();
  
  protected abstract T createDefaultItem();

  /**
   * Null by default, which means no wizard steps.
   */
  protected List<WizardStep2<T>> createWizardSteps() {
    return null;
  }
  
  @Override
  protected final List<WizardStep2<T>> getWizardSteps(SelectorModel key) {
    return createWizardSteps();
  }
  
  protected SelectorHelp createDefaultHelp() {
    // Passes a null key to the inherited implementation, because this class has no keys.
    return super.createHelp((SelectorModel)null);
  }
  
  @Override
  protected final SelectorHelp createHelp(SelectorModel key) {
    return createDefaultHelp();
  }
  
  protected SelectorHelp createDefaultItemHelp() {
    return super.createItemHelp((SelectorModel)null);
  }
  
  @Override
  protected final SelectorHelp createItemHelp(SelectorModel key) {
    return createDefaultItemHelp();
  }
  
  @Override
  protected final SelectorModel toSelectorKey(T item) {
    return null;
  }
  
  @Override
  protected final T getSelectedItem(SelectorModel key) {
    // Delegates to createDefaultItem on every call, whatever key is passed.
    return createDefaultItem();
  }
  
  @Override
  protected final EditFormBase<T> createEditForm(SelectorModel key) {
    return createDataProvider();
  }

}
