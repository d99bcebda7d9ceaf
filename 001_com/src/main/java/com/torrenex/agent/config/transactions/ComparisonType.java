package com.torrenex.agent.config.transactions;

/**
 * Types of comparison.
 */
public enum ComparisonType {
  /**
   * Represents 'Wildcard comparison'.
   */
  WILDCARD("Wildcard comparison"),
  /**
   * Represents 'Regular expression'.
   */
  REGEX("Regular expression");

  /** The verbose description. */
  private String verbose;

  /**
   * Instantiates a new comparison type.
   *
   * @param verbose the verbose description
   */
  private ComparisonType(String verbose) {
    this.verbose = verbose;
  }

  @Override
  public String toString() {
    // The display text, not the constant name, is what toString returns, so code parsing toString
    // output must match these labels.
    return verbose;
  }
}
