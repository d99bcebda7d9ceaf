package com.torrenex.agent.config.transactions;

import com.torrenex.agent.instrument.definition.annotation.AnnotationDefinition;

/**
 * Base class for annotation-based transaction-controlling entities.
 */
public abstract class AnnotatedTransactionDef extends ClassFilterTransactionDef {

  /**
   * Gets the annotation definitions corresponding to this entity.
   *
   * @return The annotation definitions.
   */
  public abstract AnnotationDefinition[] getAnnotationDefinitions();
}
