/*
 * Lists the update phases, each with a label, an HTML message template, an optional icon and a
 * cancellable flag. NONE has an empty label and no message or icon. getMessage fills the template
 * with the application name plus the pending version. When no entry is pending it uses a generic
 * "new version of" text instead, then converts the result to HTML.
 */
package com.welneria.framework.update;

import com.welneria.framework.Application;
import com.welneria.framework.i18n.AbstractMessageBundle.MessageInfo;
import com.welneria.framework.ui.HtmlUtil;
import com.welneria.framework.ui.IconLoader;
import com.welneria.framework.ui.MessageBundle;
import com.install4j.api.update.UpdateDescriptorEntry;

import javax.swing.ImageIcon;

import org.jetbrains.annotations.Nls;

/**
 * A phase in the update life cycle, with its label, message and icon.
 */
public enum UpdatePhase {
  NONE("", null, null, false),
  AVAILABLE(MessageBundle.getMessage("update.phase.available"), MessageBundle.getTemplate("update.phase.available", "{0} is available.<p>Click to download the new version in the background.</p>"), "updater_16.png", true),
  MAJOR_AVAILABLE(MessageBundle.getMessage("update.phase.major.available"), MessageBundle.getTemplate("update.phase.major.available", "A major new version is available.<p>Click to see more information.</p>"), "major_available_16.png", true),
  DOWNLOADING(MessageBundle.getMessage("update.phase.downloading"), MessageBundle.getTemplate("update.phase.downloading", "{0} is being downloaded.<p>Please wait until the download has completed.</p>"), "downloading_16.png", false),
  DOWNLOADED(MessageBundle.getMessage("update.phase.downloaded"), MessageBundle.getTemplate("update.phase.downloaded", "{0} has been downloaded.<p>Click to install the new version.</p>"), "downloaded_16.png", true);

  private ImageIcon icon;
  private String label;
  private MessageInfo message;
  private boolean cancellable;

  UpdatePhase(@Nls String label, MessageInfo message, String iconFileName, boolean cancellable) {
    this.label = label;
    this.message = message;
    this.cancellable = cancellable;
    if (iconFileName != null) {
      // Icons load once when the enum is initialized; NONE keeps a null icon.
      icon = IconLoader.load(iconFileName);
    }
  }

  public ImageIcon getIcon() {
    return icon;
  }

  public String getMessage() {
    String applicationName = Application.getInstance().getApplicationName();
    UpdateDescriptorEntry entry = UpdateManager.getPendingEntry();
    // For application "Foo" with pending version "2.1", the argument becomes "Foo {2.1:b}".
    final String applicationDescription = entry != null ? applicationName + " {" + entry.getNewVersion() + ":b}" : MessageBundle.getMessage("new.version.of.0", new Object[]{applicationName});
    // NONE has no template and returns null.
    return message != null ? HtmlUtil.toHtml(message.format(applicationDescription)) : null;
  }

  public boolean isCancellable() {
    return cancellable;
  }

  @Override
  public String toString() {
    // The label is what UI lists display, so NONE shows as an empty string.
    return label;
  }
}
