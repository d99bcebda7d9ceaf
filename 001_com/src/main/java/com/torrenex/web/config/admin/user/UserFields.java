/*
 * Builds the Vaadin fields that edit a user's login name, email, full name and access level, for
 * any form whose bean implements UserSpec. The add methods create a text field through
 * AbstractForm, bind it to the matching UserSpec getter and setter on the given form, and return
 * it so the caller can keep a reference. Login name and email fields carry validator chains. The
 * login name check runs against a caller-supplied collection of users. The access level field
 * locks itself when it belongs to the logged-in user.
 */
package com.torrenex.web.config.admin.user;

import com.torrenex.data.user.AccessLevel;
import com.torrenex.data.user.User;
import com.torrenex.data.user.UserSpec;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.common.form.AbstractForm;
import com.torrenex.web.common.widgets.EnumShortNameSelect;
import com.torrenex.web.common.widgets.Validators;
import com.vaadin.data.ValidationResult;
import com.vaadin.data.Validator;
import com.vaadin.data.ValueContext;
import com.vaadin.data.ValueProvider;
import com.vaadin.data.validator.RegexpValidator;
import com.vaadin.data.validator.StringLengthValidator;
import com.vaadin.server.Setter;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.TextField;

import java.io.Serializable;
import java.util.Collection;
import java.util.Objects;

public class UserFields {

  public static final String LOGIN_NAME = "loginName";
  public static final String EMAIL = "email";
  public static final String FULL_NAME = "fullName";

  private static final String EMAIL_PATTERN = "^$|([a-zA-Z0-9_\\.\\-+])+"
      + "@" // Separator
      + "[a-zA-Z0-9-.]+"
      + "\\.[a-zA-Z0-9-]{2,}$";

  /**
   * The required flag only decides whether an empty-field message is passed. The intersection
   * casts make the bound method references Serializable.
   */
  public static <T extends UserSpec> TextField addEmailField(AbstractForm<T, ?> form, boolean required) {
    TextField emailField = createEmailField(EMAIL, required);
    form.bindField(emailField, (ValueProvider<T, String> & Serializable) UserSpec::getEmail,
        (Setter<T, String> & Serializable) UserSpec::setEmail);
    return emailField;
  }

  /**
   * Creates an email address field.
   */
  public static TextField createEmailField(String id, boolean required) {
    return AbstractForm.createTextField(id, "Email", required ? "Please enter an email address" : null,
        Validators.<String>chainAll(
            new RegexpValidator("Please remove leading spaces from the email address", "\\w.*|^$"),
            new RegexpValidator("Please remove trailing spaces from the email address", ".*\\w|^$"),
            new RegexpValidator("The email address is invalid", EMAIL_PATTERN)));
  }

  /**
   * The lambda captures otherUsers and user, so the collection is read each time validation runs,
   * after the 2-25 character length check.
   */
  public static <T extends UserSpec> TextField addLoginNameField(final Collection<User> otherUsers, final User user,
      AbstractForm<T, ?> form) {

    TextField nameField =
        AbstractForm.createTextField(LOGIN_NAME, "User Name", "Please enter a user name", Validators.chainAll(
            new StringLengthValidator("User name must be 2-25 characters", 2, 25),
            (Validator<String> & Serializable) (value, context) -> validateLoginName(otherUsers,
                user, value, context)));
    // A null width leaves the field's width undefined, so it sizes to its content.
    nameField.setWidth(null);
    form.bindField(nameField, (ValueProvider<T, String> & Serializable) UserSpec::getLoginName,
        (Setter<T, String> & Serializable) UserSpec::setLoginName);
    return nameField;
  }

  public static <T extends UserSpec> TextField addFullNameField(AbstractForm<T, ?> form) {
    TextField nameField = AbstractForm.createTextField(FULL_NAME, "Full Name");
    form.bindField(nameField, (ValueProvider<T, String> & Serializable) UserSpec::getFullName,
        (Setter<T, String> & Serializable) UserSpec::setFullName);
    return nameField;
  }

  /**
   * A null collection skips the uniqueness check. Users are compared by reference, so the edited
   * user never clashes with its own stored name. Names match exactly, so "Admin" and "admin" can
   * coexist.
   */
  private static ValidationResult validateLoginName(Collection<User> otherUsers, User user, String value,
                                                    ValueContext context) {
    if (otherUsers != null) {
      for (User otherUser : otherUsers) {
        if (otherUser != user && Objects.equals(value, otherUser.getLoginName())) {
          return ValidationResult.error("User name is already taken");
        }
      }
    }
    return ValidationResult.ok();
  }

  /**
   * A null userId, as for a user not yet saved, never makes the field read-only.
   */
  public static EnumShortNameSelect<AccessLevel> createAccessLevelField(String id, Long userId) {
    EnumShortNameSelect<AccessLevel> accessLevelField =
        AbstractForm.createEnumField(id, "Configuration access level", AccessLevel.class);
    accessLevelField.setDescription("Each access level includes all rights "
        + "of the lower access levels.<br/>"
        + "The available access levels are:"
        + "<ul>"
        + "<li><b>Admin</b>: Modify users and general settings</li>"
        + "<li><b>Profiler</b>: Start profiling actions on JVMs and request snapshots</li>"
        + "<li><b>Viewer</b>: See recorded data in the torrenex frontend</li>"
        + "</ul>", ContentMode.HTML);

    // the logged-in user cannot change their own access level
    if (userId != null && userId.equals(TorrenexApplication.getInstance().getUser().getId())) {
      accessLevelField.setReadOnly(true);
    }
    return accessLevelField;
  }

}
