/*
 * Shows a captioned panel with an HTML status line and a Configure button that runs the given
 * action. A ComponentSwitcher rebuilds the inner layout as the view size changes. At SMALL size
 * the label and button are stacked vertically. At any other size they sit side by side. Callers
 * update the text through setStatus.
 */
package com.torrenex.web.config.common;

import com.torrenex.web.common.UiUtils;
import com.torrenex.web.common.responsive.ComponentSwitcher;
import com.torrenex.web.common.responsive.Orientation;
import com.torrenex.web.common.responsive.ViewSize;
import com.torrenex.web.common.widgets.WideLabel;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

public class ConfigButtonPanel extends Panel
{
   public static final String STATUS_LABEL_ID = "statusLabel";
   public static final String BUTTON_ID = "configButton";
   private Label statusLabel;
   private Button configButton;
   private String prefix;

   public ConfigButtonPanel(String caption, String prefix, Runnable runnable)
   {
      super(caption);
      this.prefix = prefix;
      // Starts empty and stays empty until setStatus is first called.
      statusLabel = new WideLabel("", ContentMode.HTML);
      statusLabel.setId(STATUS_LABEL_ID);
      
      configButton = new Button("Configure");
      configButton.setId(BUTTON_ID);
      configButton.addClickListener(c -> runnable.run());

      new ComponentSwitcher(Orientation.HORIZONTAL, 600, this, size -> {
         // Each call of the lambda creates a new layout but reuses the same label and button
         // instances, so their ids and click listener remain across size changes.
         AbstractOrderedLayout layout = size == ViewSize.SMALL ? new VerticalLayout() : new HorizontalLayout();
         layout.setMargin(true);
         UiUtils.addCentered(statusLabel, layout);
         UiUtils.addCentered(configButton, layout);
         return layout;
      });
   }

   public void setStatus(String status)
   {
      // With prefix "LDAP server" and status "none", the value is "LDAP server:&nbsp;&nbsp;none".
      // Because the label is in HTML mode, this renders as the text with two non-breaking spaces
      // after the colon.
      statusLabel.setValue(prefix + ":&nbsp;&nbsp;" + status);
   }

}
