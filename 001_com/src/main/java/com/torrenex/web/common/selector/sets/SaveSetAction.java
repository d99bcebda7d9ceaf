/*
 * Toolbar action that opens the save-set dialog through its SetSupport, with a description that
 * names the source selector's items in the plural.
 */
package com.torrenex.web.common.selector.sets;

import com.torrenex.web.common.selector.Selector;
import com.torrenex.web.common.selector.actions.AbstractSelectorAction;
import com.torrenex.web.common.widgets.IconSet;

public class SaveSetAction extends AbstractSelectorAction<Selector> {
  public static final String ACTION_ID = "SaveSetAction";

  private SetSupport support;

  public SaveSetAction(SetSupport support) {
    // SetSupport drives the enabled state, allowing a save only when the user is logged in and the
    // source list is not empty.
    super(support.getSetSelector(), "Save set", 83, SHORTCUT_MODIFIERS, IconSet.DISK);
    this.support = support;
  }

  @Override
  public String getElementId() {
    return ACTION_ID;
  }

  @Override
  public String getDescription() {
    return "Save a set of " + support.getSelectorSource().getItemName(true);
  }

  @Override
  public void execute() {
    support.showSaveDialog();
  }
}
