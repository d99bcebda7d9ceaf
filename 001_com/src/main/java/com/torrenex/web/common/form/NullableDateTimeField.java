/*
 * A nullable date and time field that starts with its null box ticked and no date entered.
 */
package com.torrenex.web.common.form;

import com.vaadin.data.ValidationResult;
import com.vaadin.data.Validator;
import com.vaadin.ui.DateTimeField;

import java.io.Serializable;
import java.time.LocalDateTime;

public class NullableDateTimeField extends NullableField<LocalDateTime, DateTimeField> {
	public NullableDateTimeField(String caption) {
		super(caption);
	}

	@Override
	protected DateTimeField createField() {
		return new DateTimeField();
	}

	@Override
	protected boolean isFieldEmpty(DateTimeField field) {
		return field.getValue() == null;
	}

	@Override
	protected void setFieldValue(DateTimeField field, LocalDateTime value) {
		field.setValue(value);
	}

	@Override
	protected boolean startsNull() {
		return true;
	}
	
	public Validator<LocalDateTime> getDefaultValidator() {
		return (Serializable & Validator<LocalDateTime>) (value, context) -> {
			LocalDateTime dateTime = value;
			// An unticked null box with no date is an error; with the box ticked any value passes,
			// since getValue then returns null.
			if (getNullCheckBox().getValue() == false && dateTime == null) {
				return ValidationResult.error("Please enter a date");
			} else {
				return ValidationResult.ok();
			}
		};
	}
}
