package com.torrenex.agent.config.transactions;

/**
 * Exception thrown to indicate that the expected naming elements could not be constructed from the parameters
 * present.
 */
public class EnvironmentException extends Exception {

  /**
   * Instantiates a new environment exception.
   *
   * @param message the error message.
   */
  public EnvironmentException(String message) {
    // The message is the only detail carried; no cause is chained.
    super(message);
  }
}
