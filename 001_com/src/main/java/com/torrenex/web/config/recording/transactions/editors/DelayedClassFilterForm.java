package com.torrenex.web.config.recording.transactions.editors;

import com.torrenex.agent.config.transactions.ClassFilterTransactionDef;

/**
 * Class filter form that also creates a comparison type field.
 *
 * @param <T> the class to edit
 */
public abstract class DelayedClassFilterForm<T extends ClassFilterTransactionDef> extends ClassFilterForm<T> {
  @Override
  protected void bindFields() {
    // From a window width of 600 pixels, the class name and comparison type fields share one row.
    runAdaptive(600, () -> {
      super.bindFields();
      createComparisonTypeField();
    });
  }

}
