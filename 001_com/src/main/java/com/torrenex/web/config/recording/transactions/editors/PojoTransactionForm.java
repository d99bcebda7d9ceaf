/*
 * Package filter form for POJO definitions, captioned as a subclass filter. Its validation depends
 * on the interception target form passed to setFilterNode.
 */
package com.torrenex.web.config.recording.transactions.editors;

import com.torrenex.agent.config.transactions.PojoTransactionDef;
import com.torrenex.web.config.recording.transactions.other.InterceptionTargetForm;

/**
 * A class form for a POJO definition.
 */
public class PojoTransactionForm extends PackageFilterForm<PojoTransactionDef> {
  private InterceptionTargetForm filterNode;

  public void setFilterNode(InterceptionTargetForm filterNode) {
    this.filterNode = filterNode;
  }

  @Override
  public boolean validate() {
    // The package filter is only checked while the intercept subclasses box is ticked; otherwise
    // validation passes. setFilterNode must have been called before this runs.
    return !filterNode.getInterceptSubclassesBox().getValue() || super.validate();
  }

  @Override
  protected String getFieldDescription() {
    return "Only include derived or implementing classes in the selected packages." + "<br/>" +
           "Other classes are ignored.";
  }

  @Override
  protected String getFieldCaption() {
    return "Subclass filter";
  }
}
