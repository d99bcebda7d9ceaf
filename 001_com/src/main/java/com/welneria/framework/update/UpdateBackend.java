/*
 * Declares what UpdateManager needs from an update library. This covers scheduled-update state,
 * checks, downloads and running the scheduled update. It also covers the auto-check setting and
 * persisted notice and per-major-version mute flags.
 */
package com.welneria.framework.update;

import com.install4j.api.context.UserCanceledException;
import com.install4j.api.update.UpdateDescriptorEntry;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Abstraction over the actual update library, in our case install4j's updating framework.
 */
public interface UpdateBackend {
  boolean isUpdateScheduled();

  boolean isScheduledCheckDue();

  @NotNull
  UpdateCheckResult checkForUpdate() throws UserCanceledException, IOException;

  void downloadUpdate() throws IOException;

  void runScheduledUpdate();

  void setAutoCheckEnabled(boolean autoCheck);

  boolean isAutoCheckEnabled();

  boolean isNoticeShown(String noticeId);

  boolean isDownloaded(UpdateDescriptorEntry entry);

  boolean isMuted(int majorVersion);

  void muteMessage(int majorVersion);
}
