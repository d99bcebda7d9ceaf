package com.welneria.framework.update;

import java.util.List;

import org.jetbrains.annotations.Nls;

/**
 * A callback through which the {@link UpdateManager} talks to the application.
 */
public interface UpdateCallback {
  /**
   * If false and no mock is used, init performs no automatic check.
   */
  boolean isAvailable();

  String getTitle();

  String getDownloadUrl();

  void setPhase(UpdatePhase phase, boolean showNotification);

  boolean isMajorUpgrade();

  void prepareShutdown();

  String getVersionText();

  @Nls
  String getChangeNotice();

  List<String> getLaunchArguments();

  /**
   * Used as the key under which the major upgrade message is muted.
   */
  int getMajorVersionNumber();
}
