/*
 * Lists the two ways of choosing a JFR configuration; toString returns each mode's display label.
 */
package com.torrenex.data.config.triggers.actions;

public enum JfrConfigMode
{
  PREDEFINED("Predefined profile"),
  CONFIG_FILE("Config file");

  private String label;

  JfrConfigMode(String label)
  {
    this.label = label;
  }

  @Override
  public String toString()
  {
    return label;
  }
}
