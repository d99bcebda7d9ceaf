/*
 * Combines a check box and a validated text field into one field whose value is a CheckedString
 * built from both. The text field is enabled only while the box is checked. getValue rebuilds the
 * CheckedString from the two children on each call, and doSetValue writes a value into both. User
 * edits in either child are fired again as a value change of this field, with the old value put
 * together from the event's old value and the other child's current state.
 */
package com.torrenex.web.common.form;

import com.torrenex.agent.config.base.CheckedString;
import com.torrenex.vaadin.RequiredField;
import com.vaadin.data.Converter;
import com.vaadin.data.HasValue;
import com.vaadin.data.Result;
import com.vaadin.data.ValidationResult;
import com.vaadin.data.Validator;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomField;
import com.vaadin.ui.HorizontalLayout;

import java.io.Serializable;

public class CheckedStringField extends CustomField<CheckedString> implements RequiredField {
	public static final String CHECK_BOX_SUFFIX = ".checkBox";
	public static final String TEXT_FIELD_SUFFIX = ".textField";
	private CheckBox checkBox = new CheckBox();
	private ValidatedTextField textField = new ValidatedTextField();
	/**
	 * While null, a checked field with blank text is not reported as missing; see
	 * getDefaultValidator.
	 */
	private String requiredError;
	
	/**
	 * Binds the field to a plain string: the used value, null while unchecked; an empty string reads as unchecked.
	 */
	public static final Converter<CheckedString, String> USED_VALUE_CONVERTER = Converter.from(
			checkedString -> Result.ok(checkedString == null ? null : checkedString.getUsedValue()),
			value -> new CheckedString(value != null && !value.isEmpty(), value == null ? "" : value));

	public CheckedStringField() {
		textField.setWidthFull();
		// Only user edits are fired again; the old value pairs the current check state with the
		// text that the event replaced.
		textField.addValueChangeListener((Serializable & HasValue.ValueChangeListener<String>) event -> {
			if (event.isUserOriginated())
				fireEvent(createValueChange(new CheckedString(isChecked(), event.getOldValue()), true));								
		});
		// The enabled state and repaint follow every change, including ones made by
		// setCheckedString. Only user changes are fired again, with the box's old state and the
		// current text as the old value.
		checkBox.addValueChangeListener((Serializable & HasValue.ValueChangeListener<Boolean>) event -> {
			updateTextFieldState();
			markAsDirty();
			if (event.isUserOriginated())
				fireEvent(createValueChange(new CheckedString(event.getOldValue(), textField.getValue()), true));					
		});
	}

	public CheckBox getCheckBox() {
		return checkBox;
	}

	@Override
	public void setId(String id) {
		super.setId(id);
		// Child ids come from this field's id, e.g. "proxy" gives "proxy.checkBox" and
		// "proxy.textField".
		checkBox.setId(id + CHECK_BOX_SUFFIX);
		textField.setId(id + TEXT_FIELD_SUFFIX);
	}

	@Override
	protected Component initContent() {
		HorizontalLayout layout = new HorizontalLayout();
		layout.setWidthFull();
		layout.addComponent(checkBox);
		layout.addComponent(textField);
		layout.setExpandRatio(textField, 1.0f);
		// Sets the enabled state when the layout is built, so it matches the box even if no change
		// event has fired.
		updateTextFieldState();
		return layout;
	}

	private void updateTextFieldState() {
		textField.setEnabled(isChecked());
	}
	
	public boolean isChecked() {
		return checkBox.getValue();
	}
	
	public boolean isEmpty() {
		// True only when checked with no text; an unchecked field never counts as empty, whatever
		// text it holds.
		return isChecked() && textField.getValue().isEmpty();
	}
	
	public CheckedString getCheckedString() {
		return new CheckedString(isChecked(), textField.getValue());
	}
	
	protected void setCheckedString(CheckedString string) {
		// The box is set first, so its listener has already updated the text field's enabled state
		// when the text is written.
		checkBox.setValue(string.isChecked());
		textField.setValue(string.getValue());
	}

	public void setValidator(Validator<String> validator) {
		textField.setDefaultValidator(validator);
	}
	
	public void setDescription(String description) {
		checkBox.setDescription(description, ContentMode.HTML);
		textField.setDescription(description, ContentMode.HTML);
	}
	
	public void setRequiredError(String requiredError) {
		this.requiredError = requiredError;
	}

	@Override
	public String getRequiredError() {
		return requiredError;
	}
	
	@Override
	public Validator<CheckedString> getDefaultValidator() {
		// Unchecked values always pass. When checked, a set required error is returned for blank
		// text, where "  " counts as blank after trimming; otherwise the text field's own
		// validator decides on the value's text.
		return (Serializable & Validator<CheckedString>) (value, context) -> {
			CheckedString string = value;
			if (string.isChecked()) {
				String requiredError = getRequiredError();
				if (requiredError != null && textField.getValue().trim().isEmpty())
					return ValidationResult.error(requiredError);
				return textField.getDefaultValidator().apply(string.getValue(), context);				
			} else {
				return ValidationResult.ok();
			}
		};
	}
	
	@Override
	protected void doSetValue(CheckedString value) {
		setCheckedString(value);
	}
	
	@Override
	public CheckedString getValue() {
		return getCheckedString();
	}

}
