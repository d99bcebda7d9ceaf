/*
 * Trigger action with no settings whose type is MEMORY_SNAPSHOT; because getParameterDescription
 * returns null, its description is only the type text.
 */
package com.torrenex.data.config.triggers.actions;

import org.jetbrains.annotations.NotNull;

public class MemorySnapshotAction extends TriggerAction
{
  @Override
  @NotNull
  public ActionType getActionType()
  {
    return ActionType.MEMORY_SNAPSHOT;
  }

  @Override
  protected String getParameterDescription()
  {
    return null;
  }
}
