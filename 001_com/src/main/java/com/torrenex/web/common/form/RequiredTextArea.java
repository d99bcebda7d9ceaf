package com.torrenex.web.common.form;

import com.vaadin.data.Validator;

/**
 * Full width RequiredTextArea2 that may be given its validator on construction; a null validator
 * keeps the always-pass default.
 */
public class RequiredTextArea extends RequiredTextArea2 {

	public RequiredTextArea(String caption, String requiredError) {
		super(caption, requiredError);
		setWidthFull();
	}

	public RequiredTextArea(String caption, String requiredError, Validator<String> validator) {
		this(caption, requiredError);
		if (validator != null) {
			setDefaultValidator(validator);
		}
	}

}
