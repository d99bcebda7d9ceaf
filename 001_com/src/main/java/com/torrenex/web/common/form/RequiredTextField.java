/*
 * A full-width validated text field that reports a required error and takes the given validator as
 * its default.
 */
package com.torrenex.web.common.form;

import com.torrenex.vaadin.RequiredField;
import com.vaadin.data.Validator;

import org.jetbrains.annotations.NotNull;

public class RequiredTextField extends ValidatedTextField implements RequiredField {
	private String requiredError;
	
	public RequiredTextField(String caption, String requiredError, @NotNull Validator<String> validator) {
		super(caption);
		this.requiredError = requiredError;
		setDefaultValidator(validator);
		setWidthFull();
	}

	@Override
	public String getRequiredError() {
		return requiredError;
	}

}
