/*
 * Toolbar action that opens the add-set dialog through its SetSupport, with a description that
 * names the source selector's items in the plural.
 */
package com.torrenex.web.common.selector.sets;

import com.torrenex.web.common.selector.Selector;
import com.torrenex.web.common.selector.actions.AbstractSelectorAction;
import com.torrenex.web.common.widgets.IconSet;

public class AddSetAction extends AbstractSelectorAction<Selector> {
  public static final String ACTION_ID = "addSetAction";

  private SetSupport support;

  public AddSetAction(SetSupport support) {
    super(support.getSetSelector(), "Add set", 65, SHORTCUT_MODIFIERS, IconSet.OPEN);
    this.support = support;
  }

  @Override
  public String getElementId() {
    return ACTION_ID;
  }

  @Override
  public String getDescription() {
    // For items named user and users, this reads "Add a set of users".
    return "Add a set of " + support.getSelectorSource().getItemName(true);
  }

  @Override
  public void execute() {
    support.showAddDialog();
  }
}
