/*
 * Lists the three ways the installer can obtain a license. Each has a long and a short caption and
 * a type code that is sent when a key is fetched automatically.
 */
package com.torrenex.web.application.installer;

import com.torrenex.agent.config.base.ShortNameProvider;

public enum LicenseEntryType implements ShortNameProvider {
  EVAL("Evaluate", //
      "Monitor an unlimited number of VMs for 30 days. After that, the free development license is activated.", //
      "Monitor an unlimited number of VMs for 30 days.", //
      "eval"//
  ), //
  DEVELOPMENT("Free development license", //
      "Monitor 1 VM without time limit. Historical data is shown for the last 24 hours.", //
      "Monitor 1 VM without time limit.", //
      "dev"//
  ), //
  ENTER("Enter license keys", //
      "To enter license keys that you have received by email, choose this option. No internet connection is required.", //
      "Enter keys that you have received by email.", //
      null//
  ); //

  private String displayName;

  private String shortDescription;

  private String description;

  private String typeCode;

  /**
   * Note the argument order: the long description comes before the short one.
   */
  private LicenseEntryType(String displayName, String description, String shortDescription, String typeCode) {
    this.displayName = displayName;
    this.shortDescription = shortDescription;
    this.description = description;
    this.typeCode = typeCode;
  }

  public String getDescription() {
    return description;
  }

  /**
   * True for EVAL and DEVELOPMENT, whose keys are requested online. ENTER has no type code because
   * the user pastes the keys in.
   */
  public boolean needsKeyFetch() {
    return typeCode != null;
  }

  public String getTypeCode() {
    return typeCode;
  }

  @Override
  public String getShortName() {
    return shortDescription;
  }

  @Override
  public String toString() {
    return displayName;
  }

}
