/*
 * Lists the two body content types; toString returns each type's display label instead of the
 * constant name.
 */
package com.torrenex.data.config.triggers.actions;

public enum BodyContentType
{
  FORM_DATA("Form data"),
  JSON("JSON");

  private String label;

  BodyContentType(String label)
  {
    this.label = label;
  }

  @Override
  public String toString()
  {
    return label;
  }
}
