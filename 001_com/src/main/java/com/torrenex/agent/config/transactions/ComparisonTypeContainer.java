package com.torrenex.agent.config.transactions;

/**
 * Entities can implement this interface to support configuration of comparison types.
 */
public interface ComparisonTypeContainer {

  /**
   * Gets the comparison type.
   *
   * @return the comparison type
   */
  public ComparisonType getComparisonType();

  /**
   * Sets the comparison type.
   *
   * @param comparisonType the new comparison type
   */
  public void setComparisonType(ComparisonType comparisonType);
}
