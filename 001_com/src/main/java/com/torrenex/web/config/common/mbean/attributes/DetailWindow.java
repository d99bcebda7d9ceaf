/*
 * Shows a long value in full in a window titled "Detail".
 */
package com.torrenex.web.config.common.mbean.attributes;

import com.torrenex.web.application.dialogs.AbstractTextWindow;
import com.torrenex.web.common.dialog.DialogHeader;
import com.torrenex.web.common.widgets.Spacer;
import com.vaadin.ui.VerticalLayout;

/**
 * Popup window that shows an entire string that was truncated in the table view.
 */
public class DetailWindow extends AbstractTextWindow
{
  public DetailWindow(String text)
  {
    super(text);
    // The text is handed to the superclass before initWindow runs, so it is already available when
    // the window builds its content.
    initWindow();
  }

  @Override
  protected String getTitle()
  {
    return "Detail";
  }

  @Override
  protected void buildContent(VerticalLayout content)
  {
    // The spacer goes in before the superclass content so that it sits above the text.
    content.addComponent(new Spacer());
    super.buildContent(content);
  }

  @Override
  protected DialogHeader getHeader()
  {
    return new DialogHeader("detail.svg", "Entire text of the selected value");
  }
}
