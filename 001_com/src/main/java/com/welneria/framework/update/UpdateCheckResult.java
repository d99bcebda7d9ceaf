package com.welneria.framework.update;

import com.install4j.api.update.UpdateDescriptorEntry;

/**
 * A wrapper that represents the result of a check for an update.
 */
public class UpdateCheckResult {
  private final UpdateDescriptorEntry entry;
  private final boolean majorUpgradeAvailable;

  /**
   * The entry may be null when there is no regular update; the flag is then the only result.
   */
  public UpdateCheckResult(UpdateDescriptorEntry entry, boolean majorUpgradeAvailable) {
    this.entry = entry;
    this.majorUpgradeAvailable = majorUpgradeAvailable;
  }

  public UpdateDescriptorEntry getEntry() {
    return entry;
  }

  public boolean isMajorUpgradeAvailable() {
    return majorUpgradeAvailable;
  }
}
