/*
 * Text action that writes its message template to a log under a LogCategory. It is the base of
 * DashboardAlertAction, which changes only the reported type.
 */
package com.torrenex.data.config.triggers.actions;

import com.torrenex.agent.config.base.BeanAccessor;
import com.torrenex.agent.config.base.BeanConstructor;
import com.torrenex.agent.config.base.LogCategory;

import org.jetbrains.annotations.NotNull;

public class LogAction extends TextAction
{
  /**
   * This default applies when the bean constructor is used; the other constructor replaces it.
   */
  private LogCategory category = LogCategory.INFO;

  @BeanConstructor
  public LogAction()
  {
    super();
  }

  public LogAction(LogCategory category, String messageTemplate)
  {
    super(messageTemplate);
    this.category = category;
  }

  public LogCategory getCategory()
  {
    return category;
  }

  @BeanAccessor
  public void setCategory(LogCategory category)
  {
    // The previous category is kept so listeners receive both the old and new values.
    final LogCategory oldCategory = this.category;
    this.category = category;
    fireBeanChanged(oldCategory, category);
  }

  @Override
  @NotNull
  public ActionType getActionType()
  {
    return ActionType.LOG;
  }

  /**
   * Null keeps the description to the action type alone; the category is not shown.
   */
  @Override
  protected String getParameterDescription()
  {
    return null;
  }
}
