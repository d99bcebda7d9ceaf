/*
 * Recording artifact action whose type is RECORD_DATA. It adds a splitTransactions flag to the
 * inherited name, sync flag and recording span. Its default artifact name is a fixed literal, and
 * its description shows the span through RecordArtifactAction.
 */
package com.torrenex.data.config.triggers.actions;

import com.torrenex.agent.config.base.BeanConstructor;
import com.torrenex.data.config.triggers.TimeUnit;

import org.jetbrains.annotations.NotNull;

public class RecordJpsAction extends RecordArtifactAction
{
  /**
   * Stays false unless the full constructor or the setter sets it.
   */
  private boolean splitTransactions = false;

  @BeanConstructor
  public RecordJpsAction()
  {
    super();
  }

  public RecordJpsAction(String actionName, boolean sync, int time, TimeUnit timeUnit, boolean splitTransactions)
  {
    super(actionName, sync, time, timeUnit);
    this.splitTransactions = splitTransactions;
  }

  public boolean isSplitTransactions()
  {
    return splitTransactions;
  }

  public void setSplitTransactions(boolean splitTransactions)
  {
    // The previous flag is passed with the new one so the bean change event carries both.
    final boolean oldSplitTransactions = this.splitTransactions;
    this.splitTransactions = splitTransactions;
    fireBeanChanged(oldSplitTransactions, splitTransactions);
  }

  @Override
  @NotNull
  public ActionType getActionType()
  {
    return ActionType.RECORD_DATA;
  }

  /**
   * Fallback artifact name given to ArtifactAction; unlike the heap dump and thread dump actions,
   * it is not exposed as a constant.
   */
  @Override
  protected String createDefaultArtifactName()
  {
    return "Data snapshot";
  }
}
