/*
 * Base for actions that carry a text template, empty by default; setText fires a bean change with
 * the old and new text.
 */
package com.torrenex.data.config.triggers.actions;

import com.torrenex.agent.config.base.BeanAccessor;

public abstract class TextAction extends TriggerAction
{
  private String text = "";

  protected TextAction()
  {
    super();
  }

  protected TextAction(String text)
  {
    this.text = text;
  }

  public String getText()
  {
    return text;
  }

  @BeanAccessor
  public void setText(String text)
  {
    // The old text is kept before the assignment so the change event can report it.
    final String oldText = this.text;
    this.text = text;
    fireBeanChanged(oldText, text);
  }
}
