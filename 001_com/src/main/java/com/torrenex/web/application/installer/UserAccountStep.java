/*
 * Collects the first account's login name, password and confirmation, full name and email into the
 * shared InstallerData.
 */
package com.torrenex.web.application.installer;

import com.torrenex.web.config.admin.user.PasswordFields;
import com.torrenex.web.config.admin.user.UserFields;
import com.vaadin.data.HasValue;
import com.vaadin.data.ValueProvider;
import com.vaadin.server.Setter;
import com.vaadin.ui.Label;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;

public class UserAccountStep extends InstallerStep {

  public UserAccountStep(InstallerData data) {
    super(data);
  }

  @Override
  protected void createFields() {
    // The UserFields helpers add their fields to this form directly, while the two password fields
    // are created here and bound explicitly.
    UserFields.addLoginNameField(null, null, this);
    PasswordField passwordField = PasswordFields.createPasswordField("password");
    bindField((HasValue<?>) passwordField, (ValueProvider<InstallerData, ?> & Serializable) (d -> d.getPassword()), (Setter<InstallerData, ?> & Serializable) ((
        d, v) -> d.setPassword((String) v)));
    // The confirm field is built with a reference to the password field. Its value is stored in
    // InstallerData as confirmPassword.
    bindField((HasValue<?>) PasswordFields.createConfirmPasswordField("confirmPassword", passwordField), (ValueProvider<InstallerData, ?> & Serializable) (d -> d.getConfirmPassword()), (
        Setter<InstallerData, ?> & Serializable) ((d, v) -> d.setConfirmPassword((String) v)));
    addSeparator();
    UserFields.addFullNameField(this);
    UserFields.addEmailField(this, false);
  }

  @Override
  protected void buildExtraContent(VerticalLayout layout) {
    super.buildExtraContent(layout);
    layout.addComponent(new Label("You can configure restricted users later on."));
  }

}
