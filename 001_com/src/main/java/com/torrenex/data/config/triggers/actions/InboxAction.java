/*
 * Text action whose type is INBOX; it holds only the inherited body template.
 */
package com.torrenex.data.config.triggers.actions;

import com.torrenex.agent.config.base.BeanConstructor;

import org.jetbrains.annotations.NotNull;

public class InboxAction extends TextAction
{
  @BeanConstructor
  public InboxAction()
  {
    super();
  }

  public InboxAction(String bodyTemplate)
  {
    super(bodyTemplate);
  }

  @Override
  @NotNull
  public ActionType getActionType()
  {
    return ActionType.INBOX;
  }

  /**
   * Returning null makes getDescription show just the action type, with no bracketed part.
   */
  @Override
  protected String getParameterDescription()
  {
    return null;
  }
}
