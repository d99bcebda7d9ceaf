package com.torrenex.web.application.installer;

import com.torrenex.data.user.UserSpec;
import com.torrenex.license.LicenseKeys;

import java.io.Serializable;
import java.util.List;

/**
 * What the installer steps collect: how the licence is obtained, the keys, and the first user's
 * account.
 */
public class InstallerData implements UserSpec, Serializable {

  private LicenseEntryType licenseEntryType = LicenseEntryType.EVAL;
  private String keyText = "";
  private String autoKeyText;
  private String loginName = "";
  private String fullName = "";
  private String email = "";
  private String password = "";
  private String confirmPassword = "";

  public LicenseEntryType getLicenseEntryType() {
    return licenseEntryType;
  }

  public void setLicenseEntryType(LicenseEntryType licenseEntryType) {
    this.licenseEntryType = licenseEntryType;
  }

  public String getKeyText() {
    return keyText;
  }

  public void setKeyText(String keyText) {
    this.keyText = keyText;
  }

  public String getAutoKeyText() {
    return autoKeyText;
  }

  public void setAutoKeyText(String autoKeyText) {
    this.autoKeyText = autoKeyText;
  }

  @Override
  public String getLoginName() {
    return loginName;
  }

  @Override
  public void setLoginName(String loginName) {
    this.loginName = loginName;
  }

  @Override
  public String getFullName() {
    return fullName;
  }

  @Override
  public void setFullName(String fullName) {
    this.fullName = fullName;
  }

  @Override
  public String getEmail() {
    return email;
  }

  @Override
  public void setEmail(String email) {
    this.email = email;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getConfirmPassword() {
    return confirmPassword;
  }

  public void setConfirmPassword(String confirmPassword) {
    this.confirmPassword = confirmPassword;
  }

  /**
   * The keys entered by hand for {@link LicenseEntryType#ENTER}, otherwise the key fetched online.
   */
  public List<String> getLicenseKeys() {
    return LicenseKeys.parseKeys(licenseEntryType == LicenseEntryType.ENTER ? keyText : autoKeyText, null);
  }
}
