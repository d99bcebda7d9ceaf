/*
 * Implements the update backend on the install4j updater API. Scheduled-update state and the check
 * schedule come from UpdateChecker and UpdateScheduleRegistry. Notice and mute flags live in Java
 * user preferences under the application's preference root. A check combines two results: the
 * possible update entry, fetched only when the installation directory looks writable, and a
 * separate probe for a next major version. Downloading relaunches the updater through
 * UpdateManager.launchApplication, and installing runs the scheduled update with the callback's
 * prepareShutdown handed in.
 */
package com.welneria.framework.update;

import com.welneria.framework.Application;
import com.install4j.api.Util;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.update.ApplicationDisplayMode;
import com.install4j.api.update.UpdateChecker;
import com.install4j.api.update.UpdateDescriptor;
import com.install4j.api.update.UpdateDescriptorEntry;
import com.install4j.api.update.UpdateSchedule;
import com.install4j.api.update.UpdateScheduleRegistry;
import com.install4j.runtime.installer.helper.content.TextRequestHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.prefs.Preferences;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementation backing updates using install4j's update framework.
 */
public class InstallerUpdateBackend implements UpdateBackend {
  @Override
  public boolean isUpdateScheduled() {
    return UpdateChecker.isUpdateScheduled();
  }

  @Override
  public boolean isScheduledCheckDue() {
    // The due state comes from install4j's schedule registry, which resets it as part of the same
    // call, so each caller consumes the answer.
    return UpdateScheduleRegistry.checkAndReset();
  }

  @NotNull
  @Override
  public UpdateCheckResult checkForUpdate() throws UserCanceledException, IOException {
    // Both parts are always queried. The entry may be null even when the major-upgrade probe
    // reports true.
    return new UpdateCheckResult(fetchUpdateEntry(), checkNextAvailable());
  }

  @Nullable
  private UpdateDescriptorEntry fetchUpdateEntry() throws UserCanceledException, IOException {
    // Returning null here makes UpdateManager treat the result as having no regular update, so
    // only the major-upgrade branch can apply.
    if (!canWriteInstallDir())
      return null;

    UpdateDescriptor descriptor = UpdateChecker.getUpdateDescriptor(UpdateManager.getCallback().getTitle(), ApplicationDisplayMode.GUI);
    // Null when the descriptor has no entry that applies to this installation.
    return descriptor.getPossibleUpdateEntry();
  }

  private boolean checkNextAvailable() {
    // The probe target is the callback's title with ".nextAvailable" appended. Any successful text
    // response counts as available, and its content is not read.
    String url = UpdateManager.getCallback().getTitle() + ".nextAvailable";
    TextRequestHandler textRequestHandler = new TextRequestHandler(1);
    try {
      textRequestHandler.connect(url).getTextResponse();
      return true;
    } catch (IOException | UserCanceledException e) {
      // A network failure or cancel means no major upgrade, so a failed probe never fails the
      // whole check.
      return false;
    }
  }

  private static boolean canWriteInstallDir() {
    try {
      Path installationDir = Application.getInstance().getInstallationDirectory().toPath();
      // On Windows and macOS only the file-store check applies. On other systems the directory
      // itself must also be writable.
      return !Files.getFileStore(installationDir).isReadOnly()
          && (Util.isWindows() || Util.isMacOS() || Files.isWritable(installationDir));
    } catch (IOException e) {
      // A failure to resolve the file store is printed and treated as not writable.
      e.printStackTrace();
      return false;
    }
  }

  @Override
  public void downloadUpdate() throws IOException {
    // Waits until the launched updater exits. A false result, meaning another launch is already
    // running, is ignored here.
    UpdateManager.launchApplication(UpdateManager.getCallback().getVersionText(), null, true);
  }

  @Override
  public void runScheduledUpdate() {
    // The callback's prepareShutdown is passed as the Runnable for the scheduled update run.
    UpdateChecker.executeScheduledUpdate(null, true, UpdateManager.getCallback()::prepareShutdown);
  }

  @Override
  public void setAutoCheckEnabled(boolean autoCheck) {
    // Enabling sets a daily schedule; disabling sets the schedule to NEVER.
    UpdateScheduleRegistry.setUpdateSchedule(autoCheck ? UpdateSchedule.DAILY : UpdateSchedule.NEVER);
  }

  @Override
  public boolean isAutoCheckEnabled() {
    // Any schedule other than NEVER counts as enabled, including schedules not set through
    // setAutoCheckEnabled.
    return UpdateScheduleRegistry.getUpdateSchedule() != UpdateSchedule.NEVER;
  }

  @Override
  public boolean isNoticeShown(String noticeId) {
    // This query has a side effect. The first call for an id returns false and records the id;
    // every later call returns true.
    Preferences preferences = noticePreferences().node("updateNotice");
    boolean shown = preferences.getBoolean(noticeId, false);
    if (!shown) {
      preferences.putBoolean(noticeId, true);
      // Flushed at once so the flag survives an immediate restart.
      flushPreferences();
    }
    return shown;
  }

  @Override
  public boolean isDownloaded(UpdateDescriptorEntry entry) {
    return entry.isDownloaded();
  }

  @Override
  public void muteMessage(int majorVersion) {
    // Keyed by the version number as text, e.g. 12 becomes key "12", so muting one major version
    // leaves others unmuted.
    mutePreferences().putBoolean(String.valueOf(majorVersion), true);
    flushPreferences();
  }

  @Override
  public boolean isMuted(int majorVersion) {
    return mutePreferences().getBoolean(String.valueOf(majorVersion), false);
  }

  private Preferences mutePreferences() {
    return noticePreferences().node("muteMajorUpgradeMessage");
  }

  private Preferences noticePreferences() {
    // Both the notice node and the mute node are children of this application-specific node.
    return Preferences.userRoot().node(Application.getInstance().getPreferenceRootPath());
  }

  private void flushPreferences() {
    try {
      // Flushes the whole user root. Failures of any kind are swallowed, so a flag may exist only
      // in memory.
      Preferences.userRoot().flush();
    } catch (Throwable e) {
      // ignore
    }
  }
}
