/*
 * Selector action, shown with a filter icon and the caption "Add a policy specialization", that
 * asks the transaction definition selector to add a policy specialization for the selected
 * transaction definition.
 */
package com.torrenex.web.config.recording.transactions.actions;

import com.torrenex.agent.config.transactions.TransactionDef;
import com.torrenex.web.common.selector.actions.AbstractSelectorAction;
import com.torrenex.web.common.widgets.IconSet;
import com.torrenex.web.config.recording.transactions.TransactionDefSelector;

public class AddPolicySpecializationAction extends AbstractSelectorAction<TransactionDefSelector> {
  public static final String POLICY_SUB_DEF_NAME = "policySubDef";

  public AddPolicySpecializationAction(TransactionDefSelector selectorUi) {
    super(selectorUi, "Add a policy specialization", IconSet.FILTER);
  }

  @Override
  public String getElementId() {
    return POLICY_SUB_DEF_NAME;
  }

  @Override
  public String getDescription() {
    return "Add a policy specialization for the selected transaction type";
  }

  @Override
  public void execute() {
    // Only the first element that the selection's iterator returns is used. At least one element
    // must be selected, because next() on an empty iterator throws NoSuchElementException.
    getSelector().addPolicySpecialization(getSelector().getSelected().iterator().next());
  }
}
