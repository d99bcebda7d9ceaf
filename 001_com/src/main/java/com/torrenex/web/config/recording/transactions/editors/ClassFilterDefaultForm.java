package com.torrenex.web.config.recording.transactions.editors;

import com.torrenex.agent.config.transactions.ClassFilterTransactionDef;

import java.util.function.Function;

/**
 * Form with a class filter and comparison type field.
 *
 * @param <T> the transaction definition class
 */
public class ClassFilterDefaultForm<T extends ClassFilterTransactionDef> extends DelayedClassFilterForm<T> {
  @Override
  protected void bindFields() {
    // The separator follows the class name and comparison type fields.
    super.bindFields();
    addSeparator();
  }

  @Override
  protected Function<String, String> createNameTransformer() {
    // Null means names are validated without any transformation.
    return null;
  }
}
