/*
 * First installer page, where the user picks a license option. For ENTER, the user pastes keys
 * into a text area that is visible only then. For options that fetch keys, validate starts a
 * background request and returns false. A fetched key is cached per option in keysByType and the
 * wizard is told to advance. A later validate call then applies the cached key and goes on to the
 * normal form checks.
 */
package com.torrenex.web.application.installer;

import com.welneria.framework.license.AutoEvaluation;
import com.welneria.framework.events.ExceptionFormatter;
import com.torrenex.server.ProductUrls;
import com.torrenex.license.LicenseKeys;
import com.torrenex.web.application.progress.BackgroundTask;
import com.torrenex.web.common.UiUtils;
import com.torrenex.web.common.form.RequiredTextArea2;
import com.torrenex.web.common.wizard.BranchingWizard;
import com.torrenex.web.config.license.LicenseKeyFields;
import com.vaadin.data.HasValue;
import com.vaadin.data.ValueProvider;
import com.vaadin.server.Page;
import com.vaadin.server.Setter;
import com.vaadin.ui.ItemCaptionGenerator;
import com.vaadin.ui.Label;
import com.vaadin.ui.RadioButtonGroup;
import com.vaadin.ui.VerticalLayout;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.EnumMap;

public class LicenseStep extends InstallerStep {

  public static final String LICENSE_ENTRY_TYPE_ID = "licenseEntryType";

  public static final String KEY_TEXT_ID = "keyText";

  private static final String PRODUCT_NAME = "torrenex";

  private boolean evaluationAvailable;

  /**
   * Holds one fetched key per option, so picking the same option again does not request another
   * key.
   */
  private EnumMap<LicenseEntryType, String> keysByType = new EnumMap<>(LicenseEntryType.class);

  private RequiredTextArea2 keyTextField;

  private RadioButtonGroup<LicenseEntryType> licenseEntryTypeGroup;

  public LicenseStep(InstallerData data) {
    super(data);
  }

  @Override
  protected void buildLayout() {
    // Checked once, when the layout is built. The result decides whether an evaluation key may be
    // requested later.
    evaluationAvailable = AutoEvaluation.isAvailable(PRODUCT_NAME, 4);
    super.buildLayout();
  }

  protected boolean isSkippable() {
    return false;
  }

  @Override
  protected void createFields() {
    bindField(licenseEntryTypeGroup = createLicenseEntryTypeField(), (ValueProvider<InstallerData, ?> & Serializable) (d -> d.getLicenseEntryType()), (
        Setter<InstallerData, ?> & Serializable) ((d, v) -> d.setLicenseEntryType((LicenseEntryType) v)));
    addSpacer();
    getLastComponent().addStyleName("collapse-spacing");
    bindField(keyTextField = createKeyTextField(), (ValueProvider<InstallerData, ?> & Serializable) (d -> d.getKeyText()), (Setter<InstallerData, ?> & Serializable) ((
        d, v) -> d.setKeyText((String) v)));
    setFieldVisible(keyTextField, false);
  }

  private RequiredTextArea2 createKeyTextField() {
    RequiredTextArea2 keyField = LicenseKeyFields.createKeyField(KEY_TEXT_ID);
    keyField.setCaption(null);
    // The required message is cleared here and set only while the group listener sees ENTER
    // selected.
    keyField.setRequiredError((String) null);
    return keyField;
  }

  private RadioButtonGroup<LicenseEntryType> createLicenseEntryTypeField() {
    // The window width is read once, when the field is created. Below 800 pixels the captions use
    // the short text, so a 640-pixel window shows "Monitor 1 VM without time limit." under
    // DEVELOPMENT.
    boolean narrowScreen = Page.getCurrent().getBrowserWindowWidth() < 800;
    RadioButtonGroup<LicenseEntryType> group = new RadioButtonGroup<>(null, Arrays.asList(LicenseEntryType.values()));
    group.setItemCaptionGenerator((ItemCaptionGenerator<LicenseEntryType> & Serializable) item -> {
      if (item != null) {
        return item.toString() + "<div class=\"small-text\">" + (narrowScreen ? item.getShortName() : item.getDescription()) + "</div>";
      } else {
        return null;
      }
    });
    group.setId(LICENSE_ENTRY_TYPE_ID);
    group.setHtmlContentAllowed(true);
    group.addValueChangeListener((HasValue.ValueChangeListener & Serializable) event -> {
      // Choosing ENTER shows the key field and sets its required message. Any other choice hides
      // the field, clears the message, and wipes a shown error.
      boolean enter = group.getValue() == LicenseEntryType.ENTER;
      setFieldVisible(keyTextField, enter);
      keyTextField.setRequiredError(enter ? "Please enter one or more license keys" : null);
      showError("");
    });
    return group;
  }

  @Override
  protected void buildExtraContent(VerticalLayout layout) {
    super.buildExtraContent(layout);
    layout.addComponent(new Label("You can add or remove license keys later on."));
  }

  @Override
  public boolean validate() {
    LicenseEntryType value = licenseEntryTypeGroup.getValue();
    // Options with a type code need a key first. While no key is cached, validation stops here.
    if (value.needsKeyFetch()) {
      if (!acquireKey(value)) {
        return false;
      }
    }
    return super.validate();
  }

  /**
   * Returns true only when a key for this option is already cached. Otherwise it starts a fetch or
   * shows the error dialog and returns false, so the step does not advance yet.
   */
  private boolean acquireKey(LicenseEntryType type) {
    if (applyCachedKey(type)) {
      return true;
    }
    // Development keys are always fetched. An evaluation key is fetched only when AutoEvaluation
    // reported it available.
    if (evaluationAvailable || type == LicenseEntryType.DEVELOPMENT) {
      BackgroundTask.runInBackground("Fetching license keys ...", () -> {
        return fetchKey(type);
      }, k -> storeKey(k, type), this::showKeyError);
    } else {
      showKeyError(null);
    }
    return false;
  }

  private String fetchKey(LicenseEntryType type) throws IOException {
    System.setProperty("install4j.disableProxyConfig", "true");
    return AutoEvaluation.requestKey(PRODUCT_NAME, param -> {
      param.put("series", String.valueOf(4));
      param.put("type", type.getTypeCode());
    }, 3);
  }

  private void storeKey(String key, LicenseEntryType type) {
    // A null or empty response, or the ejt.autoEvalFail system property set to true, is treated as
    // a failed fetch.
    if (key == null || key.equals("") || Boolean.getBoolean("ejt.autoEvalFail")) {
      showKeyError(null);
    } else {
      AutoEvaluation.markAcquired(PRODUCT_NAME, 4);
      try {
        LicenseKeys.parseKeys(key, null);
      } catch (IllegalArgumentException ex) {
        showKeyError(ex);
      }
      keysByType.put(type, key);
      BranchingWizard branching = UiUtils.findAncestor(this, BranchingWizard.class);
      if (branching != null) {
        // Moves the wizard on once a key is stored. Outside a BranchingWizard, the user has to
        // press Next again.
        branching.next();
      }
    }
  }

  private boolean applyCachedKey(LicenseEntryType type) {
    String key = keysByType.get(type);
    if (key != null) {
      // The cached key goes into InstallerData as auto key text, and the ENTER text area value is
      // left untouched.
      getInstallerData().setAutoKeyText(key);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Offers the trial download page as a fallback. The stack trace is shown only when an exception
   * is passed in.
   */
  private void showKeyError(Throwable ex) {
    String stackTrace = ex != null ? ExceptionFormatter.format(ex) : null;
    UiUtils.showErrorDialog("Evaluation", "The automatic evaluation key could not be acquired. Please visit the web page<br/><br/>" + "<a target=\"_blank\" href=\"" + ProductUrls.TRIAL_DOWNLOAD_URL.toString() + "\">" + ProductUrls.TRIAL_DOWNLOAD_URL.toString() + "</a>"
        + "<br/><br/>An evaluation key will then be sent by email and you can paste it in this step.", stackTrace, "OK", null);
  }

}
