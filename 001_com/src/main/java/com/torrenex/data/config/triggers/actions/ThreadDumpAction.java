/*
 * Artifact action whose type is THREAD_DUMP and whose default artifact name is ARTIFACT_NAME. The
 * action name and sync flag go to ArtifactAction.
 */
package com.torrenex.data.config.triggers.actions;

import com.torrenex.agent.config.base.BeanConstructor;

import org.jetbrains.annotations.NotNull;

public class ThreadDumpAction extends ArtifactAction
{
  public static final String ARTIFACT_NAME = "Thread dump";

  @BeanConstructor
  public ThreadDumpAction()
  {
    super();
  }

  public ThreadDumpAction(String actionName, boolean sync)
  {
    super(actionName, sync);
  }

  @Override
  @NotNull
  public ActionType getActionType()
  {
    return ActionType.THREAD_DUMP;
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
