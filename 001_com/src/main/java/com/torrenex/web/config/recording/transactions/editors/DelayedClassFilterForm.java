package com.torrenex.web.config.recording.transactions.editors;

import com.torrenex.web.TorrenexApplication;
import com.torrenex.agent.config.transactions.ClassFilterTransactionDef;

/**
 * Class filter form that also creates a comparison type field.
 *
 * @param <T> the class to edit
 */
public abstract class DelayedClassFilterForm<T extends ClassFilterTransactionDef> extends ClassFilterForm<T> {
  @Override
  protected void bindFields() {
    // Binding runs after a 600 ms delay, so the class name and comparison type fields are missing
    // until then.
    TorrenexApplication.getInstance().runDelayed(600, () -> {
      super.bindFields();
      createComparisonTypeField();
    });
  }

}
