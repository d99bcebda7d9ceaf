/*
 * Wizard page that explains recording options and offers a button that opens a separate
 * RecordingOptionsWizard. It has no fields of its own.
 */
package com.torrenex.web.application.installer;

import com.torrenex.data.config.GroupConfig;
import com.torrenex.web.common.widgets.Spacer;
import com.torrenex.web.common.widgets.WideLabel;
import com.torrenex.web.common.wizard.AbstractWizardStep;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;

public class RecordingOptionsStep extends AbstractWizardStep {

  public static final String RECORDING_OPTIONS_CAPTION = "Recording Options";

  public static final String BUTTON_ID = "button";

  /**
   * Shared with InstallerWizard, which passes this same instance to initialSetup when the
   * installer finishes.
   */
  private GroupConfig groupConfig;

  public RecordingOptionsStep(GroupConfig groupConfig) {
    this.groupConfig = groupConfig;
  }

  @Override
  protected Component createContent() {
    VerticalLayout layout = new VerticalLayout();
    layout.addComponent(new WideLabel("The default configuration in torrenex is just a starting point. " + //
        "You will likely want to define your own business transactions and set up thresholds and triggers." + //
        "<br/><br/>" + //
        "Click the button below to show the configuration wizard.", ContentMode.HTML));
    layout.addComponent(new Spacer().self());
    Button button = new Button("Show Recording Options Wizard");
    button.setId(BUTTON_ID);
    // Each click opens a new wizard on the same GroupConfig instance.
    button.addClickListener((Button.ClickListener & Serializable) event -> openWizard());
    layout.addComponent(button);
    layout.addComponent(new Spacer().self());
    layout.addComponent(new WideLabel("This wizard is available later on in the \"Recording & Triggers\" settings. " + //
        "There, you can also define several VM groups with different configurations.", //
        ContentMode.HTML));
    return layout;
  }

  private void openWizard() {
    new RecordingOptionsWizard(groupConfig).open();
  }

  @Override
  public String getCaption() {
    return RECORDING_OPTIONS_CAPTION;
  }

}
