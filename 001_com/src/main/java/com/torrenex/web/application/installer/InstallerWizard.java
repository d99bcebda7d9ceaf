/*
 * Runs the first-time setup dialog: license choice, admin account, recording options, an optional
 * SMTP server and a closing message. The wizard owns the InstallerData, SmtpConfig and GroupConfig
 * objects, and the steps edit them in place. When the wizard completes, it sends all of them to
 * the server in a single initialSetup call. It then logs the new user in and closes itself.
 */
package com.torrenex.web.application.installer;

import com.torrenex.data.config.GroupConfig;
import com.torrenex.data.config.SmtpConfig;
import com.torrenex.core.util.PasswordUtil;
import com.torrenex.vaadin.wizard.event.WizardCompletedEvent;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.application.events.ApplicationEvent;
import com.torrenex.web.application.events.ApplicationEventType;
import com.torrenex.web.common.UiUtils;
import com.torrenex.web.common.dialog.DialogHeader;
import com.torrenex.web.common.form.ConditionalWizardStepWrapper;
import com.torrenex.web.common.wizard.BranchingWizard;
import com.torrenex.web.common.wizard.ExtendedWizardStep;
import com.torrenex.web.common.wizard.FormStep;
import com.torrenex.web.common.wizard.WizardDialog;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.login.CredentialException;
import javax.security.auth.login.FailedLoginException;

public class InstallerWizard extends WizardDialog {

  public static final String LICENSE_CAPTION = "License";

  public static final String USER_ACCOUNT_CAPTION = "User Account";

  public static final String SMTP_SERVER_CAPTION = "SMTP Server";

  private InstallerData installerData;

  private SmtpConfig smtpConfig;

  private ConditionalWizardStepWrapper smtpStep;

  private GroupConfig groupConfig;

  public InstallerWizard() {
    // Together with the cancel button hidden in onWizardCreated, this leaves Finish as the only
    // way out of the dialog.
    setClosable(false);
    // getSteps hands these objects to the step forms, so they must be created before anything
    // calls getSteps.
    installerData = new InstallerData();
    smtpConfig = new SmtpConfig();
    groupConfig = GroupConfig.createDefault();
    initWindow();
    setModal(false);
    if (TorrenexApplication.getInstance().isSmallScreenShot()) {
      setPositionY(100);
      setPositionX(40);
    }
  }

  @Override
  protected int getMinBrowserWidth() {
    return 600;
  }

  @Override
  protected String getWizardHeight() {
    return null;
  }

  @Override
  protected List<? extends ExtendedWizardStep> getSteps() {
    List<ExtendedWizardStep> list = new ArrayList<>();
    list.add(new FormStep(new LicenseStep(installerData), LICENSE_CAPTION));
    list.add(new FormStep(new UserAccountStep(installerData), USER_ACCOUNT_CAPTION, "A user account with all privileges must be configured for working with torrenex."));
    list.add(new RecordingOptionsStep(groupConfig));
    // The wrapper is kept in smtpStep so wizardCompleted can later ask whether the user chose to
    // configure an SMTP server.
    list.add(smtpStep = new ConditionalWizardStepWrapper(new SmtpStep(smtpConfig), SMTP_SERVER_CAPTION, //
        "An SMTP server should be configured, so torrenex can send emails.", //
        "Configure an SMTP server", false)//
    );
    list.add(new CompletionStep());
    return list;
  }

  @Override
  protected void onWizardCreated(BranchingWizard wizard) {
    super.onWizardCreated(wizard);
    wizard.getCancelButton().setVisible(false);
  }

  @Override
  protected String getTitle() {
    return "torrenex - Setup";
  }

  @Override
  protected DialogHeader getHeader() {
    return new DialogHeader("installer.svg", "Please complete the configuration of torrenex.", //
        "After the initial setup, this configuration is available in the \"General Settings\".");
  }

  @Override
  public void wizardCompleted(WizardCompletedEvent event) {
    super.wizardCompleted(event);
    TorrenexApplication app = TorrenexApplication.getInstance();
    try {
      // Only the hash of the password is sent to the server. A null SMTP config means the user did
      // not choose the SMTP option.
      app.getConnector().initialSetup(installerData.getLoginName(), installerData.getFullName(), installerData.getEmail(), PasswordUtil.hash(installerData.getPassword()), installerData.getLicenseKeys(), //
          smtpStep.isConditionMet() ? smtpConfig : null, groupConfig);
      app.fireEvent(new ApplicationEvent(this, ApplicationEventType.LICENSES_UPDATED));
      // Login uses the plain password the user typed, not the hash sent above.
      app.login(installerData.getLoginName(), installerData.getPassword());
      // The window is removed only when every call above succeeds. On any exception the dialog
      // stays open, even if the account was already created on the server.
      UI.getCurrent().removeWindow(this);
      Notification.show("The user " + installerData.getLoginName() + " was created successfully");
    } catch (RemoteException ex) {
      ex.printStackTrace();
      TorrenexApplication.showConnectionError(ex);
    } catch (CredentialException ex) {
      UiUtils.showNotification("The user could not be created", //
          "<br/>Error message: " + ex.getMessage(), Notification.Type.ERROR_MESSAGE);
    } catch (FailedLoginException ex) {
      ex.printStackTrace();
      UiUtils.showNotification("Internal error", //
          "<br/>The user that was created cannot be authenticated.<br/>Error message: " + ex.getMessage(), //
          Notification.Type.ERROR_MESSAGE);
    } catch (Throwable ex) {
      ex.printStackTrace();
      UiUtils.showNotification("Internal error", //
          "Login unsuccessful.<br/>Error message: " + ex.getMessage(), //
          Notification.Type.ERROR_MESSAGE);
    }
  }

  @Override
  protected String getDefaultWidth() {
    return "60em";
  }

}
