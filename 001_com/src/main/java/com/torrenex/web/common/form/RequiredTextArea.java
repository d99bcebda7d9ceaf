package com.torrenex.web.common.form;

import com.torrenex.vaadin.RequiredField;
import com.vaadin.data.Validator;
import com.vaadin.ui.TextArea;

/**
 * Full width text area that supplies its own required error and validator; either may be null.
 */
public class RequiredTextArea extends TextArea implements RequiredField {
	private String requiredError;
	private Validator<String> validator;

	public RequiredTextArea(String caption, String requiredError, Validator<String> validator) {
		super(caption);
		this.requiredError = requiredError;
		this.validator = validator;
		setWidthFull();
	}
	
	@Override
	public String getRequiredError() {
		return requiredError;
	}
	
	@Override
	public Validator<String> getDefaultValidator() {
		return validator;
	}

}
