/*
 * Root of all trigger actions: an XML bean that each subclass tags with an ActionType. Subclasses
 * also give an optional parameter text, and getDescription joins the two. clone returns a
 * TriggerAction copy, so callers need no cast.
 */
package com.torrenex.data.config.triggers.actions;

import com.torrenex.agent.config.base.AbstractXmlBean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TriggerAction extends AbstractXmlBean implements Cloneable
{
  @NotNull
  public abstract ActionType getActionType();

  @Nullable
  protected abstract String getParameterDescription();

  /**
   * Builds the type text and then, only when the parameter is not null, appends " [param]"; for a
   * 2-minute recording that is the type text, then " [2 " plus the unit name, then "]".
   */
  public String getDescription()
  {
    final StringBuilder result = new StringBuilder();
    result.append(getActionType().toString());
    final String parameterDescription = getParameterDescription();
    if (parameterDescription != null)
    {
      result.append(" [").append(parameterDescription).append("]");
    }
    return result.toString();
  }

  @Override
  public TriggerAction clone()
  {
    // The cast assumes super.clone returns an object of the same runtime class; the checked
    // exception is rethrown unchecked because this override declares none.
    try
    {
      return (TriggerAction) super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      // Should never occur
      throw new RuntimeException(e);
    }
  }
}
