package com.torrenex.agent.config.transactions;

/**
 * Units of measure for response times.
 */
public enum DurationType {

  /**
   * Represents 'percentage slower than average'.
   */
  PERCENT("% slower than average"),

  /**
   * Represents 'milliseconds'.
   */
  MILLIS("ms and slower");

  /** The verbose description. */
  private String verbose;

  /**
   * Instantiates a new duration type.
   *
   * @param verbose the verbose description
   */
  private DurationType(String verbose) {
    this.verbose = verbose;
  }

  @Override
  public String toString() {
    // Returns the user-facing label such as "ms and slower"; use name() where the constant
    // identifier is needed.
    return verbose;
  }
}
