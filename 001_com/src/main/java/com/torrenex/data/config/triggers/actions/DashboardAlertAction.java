/*
 * Log action whose getActionType reports DASHBOARD_ALERT; it keeps the inherited category and
 * message template and adds no fields of its own.
 */
package com.torrenex.data.config.triggers.actions;

import com.torrenex.agent.config.base.BeanConstructor;
import com.torrenex.agent.config.base.LogCategory;

import org.jetbrains.annotations.NotNull;

public class DashboardAlertAction extends LogAction
{
  /**
   * Used for bean creation; the category stays at LogAction's INFO default and the text stays
   * empty.
   */
  @BeanConstructor
  public DashboardAlertAction()
  {
    super();
  }

  public DashboardAlertAction(LogCategory category, String messageTemplate)
  {
    super(category, messageTemplate);
  }

  @Override
  @NotNull
  public ActionType getActionType()
  {
    return ActionType.DASHBOARD_ALERT;
  }
}
