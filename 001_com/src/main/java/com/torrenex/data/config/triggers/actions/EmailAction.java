/*
 * Text action that sends the body template to an email address, with a category stored as a
 * string. Each setter fires a bean change with the old and new value. getDescription shows the
 * address as the bracketed parameter.
 */
package com.torrenex.data.config.triggers.actions;

import com.torrenex.agent.config.base.BeanAccessor;
import com.torrenex.agent.config.base.BeanConstructor;
import com.torrenex.agent.config.base.LogCategory;

import org.jetbrains.annotations.NotNull;

public class EmailAction extends TextAction
{
  private String email = "";
  /**
   * The category is held as text, not as a LogCategory, and defaults to the string form of
   * WARNING.
   */
  private String category = LogCategory.WARNING.toString();

  @BeanConstructor
  public EmailAction()
  {
    super();
  }

  public EmailAction(String email, String category, String bodyTemplate)
  {
    super(bodyTemplate);
    this.email = email;
    this.category = category;
  }

  public String getEmail()
  {
    return email;
  }

  public void setEmail(String email)
  {
    // The old value is saved before the assignment so fireBeanChanged gets both the previous and
    // the new value.
    final String oldEmail = this.email;
    this.email = email;
    fireBeanChanged(oldEmail, email);
  }

  public String getCategory()
  {
    return category;
  }

  @BeanAccessor
  public void setCategory(String category)
  {
    final String oldCategory = this.category;
    this.category = category;
    fireBeanChanged(oldCategory, category);
  }

  @Override
  @NotNull
  public ActionType getActionType()
  {
    return ActionType.EMAIL;
  }

  /**
   * Returning the address makes getDescription append it in brackets after the action type text;
   * an empty address yields empty brackets.
   */
  @Override
  protected String getParameterDescription()
  {
    return email;
  }
}
