/*
 * Lists the two predefined JFR profiles; toString returns each profile's lowercase label.
 */
package com.torrenex.data.config.triggers.actions;

public enum JfrDefaultProfile
{
  DEFAULT("default"),
  PROFILE("profile");

  private String label;

  JfrDefaultProfile(String label)
  {
    this.label = label;
  }

  @Override
  public String toString()
  {
    return label;
  }
}
