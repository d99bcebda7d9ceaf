/*
 * Dialog that saves the source selector's current items as a named set, with the OK button
 * relabelled Save. If the name matches an existing set, it asks before overwriting instead of
 * saving at once.
 */
package com.torrenex.web.common.selector.sets;

import com.welneria.framework.events.StringUtil;
import com.torrenex.agent.config.base.AbstractXmlBean;
import com.torrenex.data.config.sets.AbstractSet;
import com.torrenex.web.common.UiUtils;
import com.torrenex.web.common.dialog.ButtonBar;
import com.torrenex.web.common.dialog.DialogHeader;
import com.torrenex.web.common.form.AbstractForm;

public class SaveSetDialog<T extends AbstractXmlBean, S extends AbstractSet<T>> extends SelectorDialog<T, S> {
  private SaveSetForm<T, S> form;

  public SaveSetDialog(SetSupport<T,S,?> support) {
    super(support);
    initWindow();
  }

  @Override
  protected void configureButtons(ButtonBar buttons) {
    super.configureButtons(buttons);
    buttons.setOkCaption("Save");
  }

  @Override
  protected String getTitle() {
    return "Save " + StringUtil.capitalize(getSelector().getItemName(false));
  }

  @Override
  protected AbstractForm createContentField() {
    form = new SaveSetForm<T, S>(this);
    return form;
  }

  @Override
  protected DialogHeader getHeader() {
    return new DialogHeader("save.svg", "Please enter a name for the " + getSelector().getItemName(false) + ".", getSelector().getPluralLabel());
  }
  
  /**
   * Returning false keeps the dialog open while the confirmation is shown; the callback then saves
   * and closes the dialog itself.
   */
  @Override
  protected boolean isAdvanceAllowed() {
    String name = form.getTrimmedName();
    if (getSelector().containsSet(name)) {
      UiUtils.showConfirmDialog("Save", 
                        "Do you want to overwrite the existing " + getSelector().getItemName(false) + "?", 
                        "Proceed", 
                        "Cancel", 
                        c -> {
                          // Focus returns to Save whichever choice was made. Only result 0 saves,
                          // which replaces the set with the same name, and dismisses the dialog;
                          // any other result leaves it open for a new name.
                          getButtonBar().getOkButton().focus();
                          if (c == 0) {
                            getSelector().saveSet(name);
                            dismiss();
                          }
                        });
      return false;
    } else {
      getSelector().saveSet(name);
      return true;
    }
  }

}
