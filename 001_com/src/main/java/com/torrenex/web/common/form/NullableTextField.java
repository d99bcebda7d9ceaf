/*
 * A nullable text field whose full-width inner field has no required error and always-pass
 * validation, starting with the null box unticked.
 */
package com.torrenex.web.common.form;

import com.vaadin.data.Validator;
import com.vaadin.ui.TextField;

public class NullableTextField extends NullableField<String, TextField> {
	public NullableTextField(String caption) {
		super(caption);
	}

	@Override
	protected TextField createField() {
		RequiredTextField textField = new RequiredTextField(null, null, Validator.alwaysPass());
		textField.setWidthFull();
		return textField;
	}

	@Override
	protected boolean isFieldEmpty(TextField field) {
		return field.getValue().isEmpty();
	}

	@Override
	protected void setFieldValue(TextField field, String value) {
		// A null value becomes an empty string, so the inner field always holds a string while the
		// box shows the null.
		field.setValue(value == null ? "" : value);
	}

	@Override
	protected boolean startsNull() {
		return false;
	}

	public void focus() {
		if (getField().isEnabled())
			getField().focus();
		else
			getNullCheckBox().focus();			
	}
}
