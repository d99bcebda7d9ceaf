package com.torrenex.data.config.triggers.actions;

import com.torrenex.agent.config.base.BeanAccessor;

/**
 * An action that produces an artifact (snapshot, dump) that can be announced in the inbox.
 */
public abstract class ArtifactAction extends TriggerAction
{
  private String artifactName;
  private boolean sync;
  private boolean createInboxItem = true;

  protected ArtifactAction()
  {
    super();
  }

  protected ArtifactAction(String artifactName, boolean sync)
  {
    this.artifactName = artifactName;
    this.sync = sync;
  }

  protected abstract String createDefaultArtifactName();

  /**
   * The default name of the action type stands in while no name is set.
   */
  public String getArtifactName()
  {
    return artifactName == null || artifactName.isEmpty() ? createDefaultArtifactName() : artifactName;
  }

  @BeanAccessor
  public void setArtifactName(String artifactName)
  {
    final String oldArtifactName = this.artifactName;
    this.artifactName = artifactName;
    fireBeanChanged(oldArtifactName, artifactName);
  }

  public boolean isSync()
  {
    return sync;
  }

  public void setSync(boolean sync)
  {
    final boolean oldSync = this.sync;
    this.sync = sync;
    fireBeanChanged(oldSync, sync);
  }

  public boolean isCreateInboxItem()
  {
    return createInboxItem;
  }

  public void setCreateInboxItem(boolean createInboxItem)
  {
    final boolean oldCreateInboxItem = this.createInboxItem;
    this.createInboxItem = createInboxItem;
    fireBeanChanged(oldCreateInboxItem, createInboxItem);
  }

  @Override
  protected String getParameterDescription()
  {
    return getArtifactName();
  }
}
