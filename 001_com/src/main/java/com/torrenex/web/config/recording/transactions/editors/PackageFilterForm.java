package com.torrenex.web.config.recording.transactions.editors;

import com.torrenex.agent.config.transactions.ClassFilterTransactionDef;

import java.util.function.Function;

/**
 * A form with a package filter.
 *
 * @param <T> the transaction definition class
 */
public class PackageFilterForm<T extends ClassFilterTransactionDef> extends DelayedClassFilterForm<T> {
  @Override
  protected Function<String, String> createNameTransformer() {
    return null;
  }

  @Override
  protected String getFieldCaption() {
    return "Package filter";
  }
}
