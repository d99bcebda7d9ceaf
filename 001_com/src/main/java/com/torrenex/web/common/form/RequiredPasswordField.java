/*
 * A password field that reports the required error and validator it was given at construction.
 */
package com.torrenex.web.common.form;

import com.torrenex.vaadin.RequiredField;
import com.vaadin.data.Validator;
import com.vaadin.ui.PasswordField;

import org.jetbrains.annotations.NotNull;

public class RequiredPasswordField extends PasswordField implements RequiredField {
	private String requiredError;
	@NotNull
	private Validator<String> validator;


	public RequiredPasswordField(String caption, String requiredError, @NotNull Validator<String> validator) {
		this.requiredError = requiredError;
		this.validator = validator;
		setCaption(caption);
	}

	@Override
	public String getRequiredError() {
		return requiredError;
	}

	@Override
	public Validator<String> getDefaultValidator() {
		// Returns the constructor's validator in place of the password field's own default.
		return validator;
	}

}
