/*
 * Configuration panel titled "Recording Options" whose body is one GroupSelector that takes all
 * the spare space, and which saves that selector each time the header is created.
 */
package com.torrenex.web.config.recording;

import com.torrenex.web.application.main.ConfigPanel;

public class RecordingOptionsView extends ConfigPanel {
  private GroupSelector groupSelector;

  public RecordingOptionsView() {
    build();
  }

  @Override
  public void build() {
    super.build();
    groupSelector = new GroupSelector(this);
    addComponent(groupSelector);
    // Ratio 1.0 gives the selector all the spare space in the panel.
    setExpandRatio(groupSelector, 1.0f);
  }

  @Override
  protected void createHeader() {
    // Saves the selector before the base header is built.
    groupSelector.save();
    super.createHeader();
  }

  @Override
  protected String getTitle() {
    return "Recording Options";
  }
}
