package com.torrenex.agent.config.transactions;

/**
 * Frequency units.
 */
public enum FrequencyUnit {

  /**
   * Represents the occurrence count measure.
   */
  REQUESTS("Requests") {

    /**
     * Gets the nanos.
     *
     * @param factor the factor
     * @return the nanos
     */
    @Override
    public long getNanos(int factor) {
      // Requests have no time span, so the largest long stands for an unbounded interval
      // regardless of factor.
      return Long.MAX_VALUE;
    }
  },

  /**
   * Represents the minute measure.
   */
  MINUTES("Minutes") {

    /**
     * Gets the nanos.
     *
     * @param factor the factor
     * @return the nanos
     */
    @Override
    public long getNanos(int factor) {
      // The 60L literal makes the product long before it can overflow int; for example factor 5
      // gives 300,000,000,000 ns.
      return factor * 60L * 1000000000L;
    }
  },

  /**
   * Represents the hour measure.
   */
  HOURS("Hours") {

    /**
     * Gets the nanos.
     *
     * @param factor the factor
     * @return the nanos
     */
    @Override
    public long getNanos(int factor) {
      // Computed in long arithmetic; factor 2 gives 7,200,000,000,000 ns. Very large factors can
      // still exceed the long range.
      return factor * 60L * 60L * 1000000000L;
    }
  };

  /**
   * Gets the nanoseconds equivalent of the argument factor in the unit represented by the enumeration
   * member.
   *
   * @param factor the factor to multiply up with
   * @return The result based on this enum and the factor.
   */
  public abstract long getNanos(int factor);

  /** The verbose description. */
  private String verbose;

  /**
   * Instantiates a new frequency unit.
   *
   * @param verbose the verbose description
   */
  private FrequencyUnit(String verbose) {
    this.verbose = verbose;
  }

  @Override
  public String toString() {
    return verbose;
  }
}
