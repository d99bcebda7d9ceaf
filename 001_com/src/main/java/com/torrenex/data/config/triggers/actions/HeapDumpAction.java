/*
 * Artifact action whose type is HEAP_DUMP and whose default artifact name is ARTIFACT_NAME. The
 * action name and sync flag are passed through to ArtifactAction.
 */
package com.torrenex.data.config.triggers.actions;

import com.torrenex.agent.config.base.BeanConstructor;

import org.jetbrains.annotations.NotNull;

public class HeapDumpAction extends ArtifactAction
{
  public static final String ARTIFACT_NAME = "Memory snapshot";

  public HeapDumpAction(String actionName, boolean sync)
  {
    super(actionName, sync);
  }

  @BeanConstructor
  public HeapDumpAction()
  {
    super();
  }

  @Override
  @NotNull
  public ActionType getActionType()
  {
    return ActionType.HEAP_DUMP;
  }

  /**
   * Hook from ArtifactAction that supplies the fixed fallback artifact name.
   */
  @Override
  protected String createDefaultArtifactName()
  {
    return ARTIFACT_NAME;
  }
}
