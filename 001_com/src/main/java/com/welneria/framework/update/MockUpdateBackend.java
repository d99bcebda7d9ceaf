/*
 * Simulates update checks and downloads in memory, driven by system properties.
 * ejt.updateScheduled starts in the downloaded state. ejt.majorUpgradeAvailable makes checks
 * report only a major upgrade, and ejt.majorUpgradeMuted reports that message as muted. Checks are
 * always due, notices are never recorded and muting does nothing.
 */
package com.welneria.framework.update;

import com.install4j.api.context.UserCanceledException;
import com.install4j.api.update.UpdateDescriptorEntry;
import com.install4j.runtime.installer.config.update.UpdateDescriptorEntryImpl;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * An update backend that fakes an update.
 */
public class MockUpdateBackend implements UpdateBackend {
  private boolean updateScheduled;
  private boolean autoCheckEnabled;

  public MockUpdateBackend() {
    // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
    this.updateScheduled = Boolean.getBoolean("ejt.updateScheduled");
    autoCheckEnabled = true;
  }

  @Override
  public boolean isUpdateScheduled() {
    return updateScheduled;
  }

  @Override
  public boolean isScheduledCheckDue() {
    return true;
  }

  @NotNull
  @Override
  public UpdateCheckResult checkForUpdate() throws UserCanceledException, IOException {
    boolean majorUpgradeAvailable = Boolean.getBoolean("ejt.majorUpgradeAvailable");
    // With the major flag set, the entry is null so UpdateManager takes its major-upgrade branch.
    // Otherwise it gets a fixed entry with new version "99.0".
    return new UpdateCheckResult(majorUpgradeAvailable ? null : new UpdateDescriptorEntryImpl(
        "1234",
        "test.exe",
        "99.0",
        50*1000*1000,
        "",
        false,
        false,
        "1.0",
        "99.0"),
        majorUpgradeAvailable);
  }

  @Override
  public void downloadUpdate() throws IOException {
    try {
      // Waits ten seconds to imitate a download, then marks the update scheduled so the download
      // counts as successful. An interrupt leaves it unscheduled.
      Thread.sleep(10000);
      updateScheduled = true;
    } catch (InterruptedException ex) {
      ex.printStackTrace();
    }
  }

  @Override
  public void runScheduledUpdate() {
    // Only asks the application to prepare shutdown; nothing is installed.
    UpdateManager.getCallback().prepareShutdown();
  }

  @Override
  public void setAutoCheckEnabled(boolean autoCheck) {
    this.autoCheckEnabled = autoCheck;
  }

  @Override
  public boolean isAutoCheckEnabled() {
    return autoCheckEnabled;
  }

  @Override
  public boolean isNoticeShown(String noticeId) {
    return false;
  }

  @Override
  public boolean isDownloaded(UpdateDescriptorEntry entry) {
    return false;
  }

  @Override
  public boolean isMuted(int messageId) {
    return Boolean.getBoolean("ejt.majorUpgradeMuted");
  }

  @Override
  public void muteMessage(int messageId) {
  }
}
