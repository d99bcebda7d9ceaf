package com.torrenex.web.config.admin.user;

import com.torrenex.data.user.User;
import com.torrenex.core.util.PasswordUtil;
import com.torrenex.web.common.form.AbstractForm;
import com.torrenex.web.common.selector.Selector.SelectorAction;
import com.vaadin.data.HasValue;
import com.vaadin.data.Validator;
import com.vaadin.data.ValueProvider;
import com.vaadin.server.Setter;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.PasswordField;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Adds the password fields to a user form; a value reaches the user only as a hash, and only when
 * a change is requested.
 */
public class ChangePasswordHolder {

    public static final String OLD_PASSWORD_FIELD = "oldPassword";
    public static final String PASSWORD_FIELD = "password";
    public static final String CONFIRM_PASSWORD_FIELD = "confirmPassword";
    public static final String CHANGE_PASSWORD_CHECKBOX = "changePasswordCheckbox";
    /**
     * The password fields are never filled from the user, so they always start empty.
     */
    private static final ValueProvider<User, String> PASSWORD_GETTER = (ValueProvider<User, String> & Serializable) user -> "";

    /**
     * Used for the old and confirm fields, which only validate and never write to the user.
     */
    private static final Setter<User, String> PASSWORD_SETTER = (Setter<User, String> & Serializable) (user, value) -> {
        // ignore
    };

    /**
     * Adds the password-related fields to the given form. In edit mode, a checkbox sets whether the
     * password fields are enabled. In add mode, they are always enabled.
     * 
     * @param editMode
     *            the selector action; a checkbox is added for {@code EDIT}
     * @param withOldPassword
     *            whether to ask for the old password
     * @param binder
     *            the form in which to create the fields
     */
    public static void bindFields(SelectorAction editMode, boolean withOldPassword, AbstractForm<User, ?> binder) {
        new ChangePasswordHolder(editMode, withOldPassword, binder);
    }

    /**
     * Adds the password-related fields to the given form, adding the given additional validator to the
     * password field. In edit mode, a checkbox sets whether the password fields are enabled. In add mode, they are
     * always enabled.
     * 
     * @param editMode
     *            the selector action; a checkbox is added for {@code EDIT}
     * @param withOldPassword
     *            whether to ask for the old password
     * @param binder
     *            the form in which to create the fields
     * @param additionalPasswordValidator
     *            additional validator to validate the password
     */
    public static void bindFieldsValidated(SelectorAction editMode, boolean withOldPassword,
            AbstractForm<User, ?> binder, @NotNull final Validator<String> additionalPasswordValidator) {
        new ChangePasswordHolder(editMode, withOldPassword, binder, additionalPasswordValidator);
    }

    private AbstractForm<User, ?> binder;
    private CheckBox changeCheckbox;
    private PasswordField oldPasswordField;
    private PasswordField passwordField;
    private PasswordField confirmPasswordField;

    public ChangePasswordHolder(SelectorAction editMode, boolean withOldPassword, AbstractForm<User, ?> binder) {
        this(editMode, withOldPassword, binder, Validator.alwaysPass());
    }

    public ChangePasswordHolder(SelectorAction editMode, boolean withOldPassword, AbstractForm<User, ?> binder,
            @NotNull Validator<String> additionalPasswordValidator) {
        this.binder = binder;
        // Only in edit mode can the user keep the existing password by leaving the checkbox
        // unchecked.
        if (editMode == SelectorAction.EDIT) {
            changeCheckbox = new CheckBox("Change password");
            changeCheckbox.setId(CHANGE_PASSWORD_CHECKBOX);
            // Toggling the checkbox activates or deactivates the password fields at once.
            changeCheckbox.addValueChangeListener((HasValue.ValueChangeListener & Serializable) e -> updateFieldsEnabled());
            binder.addComponent(changeCheckbox);
        }
        // Created before the confirm field, whose validator compares against this field's value.
        this.passwordField = PasswordFields.createValidatedPasswordField(PASSWORD_FIELD, additionalPasswordValidator);
        if (withOldPassword) {
            // The old password is checked against the hash of the user who is logged in, not the
            // user being edited.
            this.oldPasswordField = PasswordFields.createCheckPasswordField(OLD_PASSWORD_FIELD);
            binder.bindField(oldPasswordField, PASSWORD_GETTER, PASSWORD_SETTER);
        }
        // The setter ignores its str argument and hashes the field value directly.
        binder.bindField(passwordField, PASSWORD_GETTER, (Setter<User, String> & Serializable) (user, str) -> {
            // Without a checkbox (add mode) the hash is always set; in edit mode only while the
            // box is checked.
            if (changeCheckbox == null || changeCheckbox.getValue() == true) {
                user.setPasswordHash(PasswordUtil.hash(passwordField.getValue()));
            }
        });
        this.confirmPasswordField = PasswordFields.createConfirmPasswordField(CONFIRM_PASSWORD_FIELD, passwordField);
        binder.bindField(confirmPasswordField, PASSWORD_GETTER, PASSWORD_SETTER);
        // Sets the starting state so an unchecked box leaves the fields inactive.
        updateFieldsEnabled();
    }

    public void setFieldsEnabled(boolean enabled) {
        if (changeCheckbox != null) {
            binder.setFieldEnabled(changeCheckbox, enabled);
        }
        if (oldPasswordField != null) {
            binder.setFieldEnabled(oldPasswordField, enabled);
        }
        binder.setFieldEnabled(passwordField, enabled);
        binder.setFieldEnabled(confirmPasswordField, enabled);
    }

    public boolean isPasswordChangeRequested() {
        // Matches the condition the password setter uses to decide whether to write the hash.
        return changeCheckbox == null || changeCheckbox.getValue() == true;
    }

    /**
     * Does nothing in add mode, where the fields stay active.
     */
    public void updateFieldsEnabled() {
        if (changeCheckbox != null) {
            Boolean enabled = changeCheckbox.getValue();
            // oldPasswordField may be null here when the old password is not asked for.
            binder.setFieldEnabled(oldPasswordField, enabled);
            binder.setFieldEnabled(passwordField, enabled);
            binder.setFieldEnabled(confirmPasswordField, enabled);
        }
    }

}
