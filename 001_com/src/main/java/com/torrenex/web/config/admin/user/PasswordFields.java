/*
 * Factory methods for the password fields of user forms. They build a new-password field with a
 * length rule, a confirmation field that must equal another field, and an old-password field
 * checked against the signed-in user's stored hash. Each field is a RequiredPasswordField given
 * the caller's component id.
 */
package com.torrenex.web.config.admin.user;

import com.torrenex.core.util.PasswordUtil;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.common.form.RequiredPasswordField;
import com.torrenex.web.common.widgets.Validators;
import com.vaadin.data.ValidationResult;
import com.vaadin.data.Validator;
import com.vaadin.data.validator.StringLengthValidator;
import com.vaadin.ui.PasswordField;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class PasswordFields {

    public static PasswordField createPasswordField(String id) {
        // With alwaysPass as the extra validator, only the length rule constrains the field.
        return createValidatedPasswordField(id, Validator.alwaysPass());
    }

    public static PasswordField createValidatedPasswordField(String id,
            @NotNull Validator<String> additionalPasswordValidator) {
        // Requires at least 5 characters with no practical upper bound, so "abcd" fails and
        // "abcde" passes.
        StringLengthValidator passwordValidator = new StringLengthValidator("Passwords must be at least 5 characters long",
                5, Integer.MAX_VALUE);
        RequiredPasswordField passwordField = new RequiredPasswordField("Password", "Please enter a password",
                Validators.chainAll(additionalPasswordValidator, passwordValidator));
        passwordField.setId(id);
        return passwordField;
    }

    public static PasswordField createConfirmPasswordField(String id, PasswordField passwordField) {
        RequiredPasswordField passwordConfirmField = new RequiredPasswordField("Confirm Password",
                "Please confirm the above password", (Validator<String> & Serializable) (value, ctx) -> {
                    // Reads the other field's value at validation time, so changing the first
                    // field after confirming makes the confirmation fail on the next validation.
                    if (passwordField.getValue().equals(value) == false) {
                        return ValidationResult.error("The passwords do not match");
                    }
                    return ValidationResult.ok();
                });
        passwordConfirmField.setId(id);
        return passwordConfirmField;
    }

    public static PasswordField createCheckPasswordField(String id) {
        PasswordField oldPasswordField = new RequiredPasswordField("Old Password", "Please enter your old password",
                (Validator<String> & Serializable) (value, ctx) -> {
                    // The entered value is matched against the hash of the application's current
                    // user, not of the user whose form is being edited.
                    if (PasswordUtil.matches(value,
                            TorrenexApplication.getInstance().getUser().getPasswordHash()) == false) {
                        return ValidationResult.error("The old password is incorrect");
                    }
                    return ValidationResult.ok();
                });
        oldPasswordField.setId(id);
        return oldPasswordField;
    }

}
