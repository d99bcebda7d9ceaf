package com.torrenex.data.config.triggers.actions;

import com.torrenex.agent.config.base.BeanConstructor;

import org.jetbrains.annotations.NotNull;

public class RecordJfrAction extends RecordArtifactAction
{
  public static final String ARTIFACT_NAME = "JFR snapshot";

  private JfrConfigMode configMode = JfrConfigMode.PREDEFINED;
  private JfrDefaultProfile profileName = JfrDefaultProfile.DEFAULT;
  private String settings = "";

  @BeanConstructor
  public RecordJfrAction()
  {
    super();
  }

  public JfrConfigMode getConfigMode()
  {
    return configMode;
  }

  public void setConfigMode(JfrConfigMode configMode)
  {
    final JfrConfigMode oldConfigMode = this.configMode;
    this.configMode = configMode;
    fireBeanChanged(oldConfigMode, configMode);
  }

  public JfrDefaultProfile getProfileName()
  {
    return profileName;
  }

  public void setProfileName(JfrDefaultProfile profileName)
  {
    final JfrDefaultProfile oldProfileName = this.profileName;
    this.profileName = profileName;
    fireBeanChanged(oldProfileName, profileName);
  }

  public String getSettings()
  {
    return settings;
  }

  public void setSettings(String settings)
  {
    final String oldSettings = this.settings;
    this.settings = settings;
    fireBeanChanged(oldSettings, settings);
  }

  @Override
  @NotNull
  public ActionType getActionType()
  {
    return ActionType.RECORD_JFR;
  }

  @Override
  protected String createDefaultArtifactName()
  {
    return ARTIFACT_NAME;
  }
}
