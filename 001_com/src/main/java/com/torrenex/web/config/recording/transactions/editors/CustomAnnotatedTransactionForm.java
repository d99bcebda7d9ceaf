/*
 * Package filter form for custom annotated transaction definitions. Its HTML field description
 * says that only classes in the selected packages have their annotations handled.
 */
package com.torrenex.web.config.recording.transactions.editors;

import com.torrenex.agent.config.transactions.CustomAnnotatedTransactionDef;

/**
 * Form for {@link CustomAnnotatedTransactionDef}s.
 */
public class CustomAnnotatedTransactionForm extends PackageFilterForm<CustomAnnotatedTransactionDef> {
  @Override
  protected String getFieldDescription() {
    return "Only include classes in the selected packages." + "<br/>" +
           "Annotations in other classes are not handled by this transaction definition.";
  }
}
