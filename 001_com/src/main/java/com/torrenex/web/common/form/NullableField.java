/*
 * Wraps an inner field of the subclass's choosing beside a check box captioned "null". The value
 * is null while the box is ticked and the inner field's value otherwise; setting a value ticks the
 * box for null and passes the value on to the inner field. The inner field is disabled while the
 * box is ticked. Subclasses supply the inner field, its emptiness test, how a value is written
 * into it and the box's starting state.
 */
package com.torrenex.web.common.form;

import com.vaadin.data.HasValue;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.AbstractField;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomField;
import com.vaadin.ui.HorizontalLayout;

import java.io.Serializable;

public abstract class NullableField<T, F extends AbstractField<T>> extends CustomField<T> {
	public static final String CHECK_BOX_SUFFIX = ".checkBox";
	public static final String FIELD_SUFFIX = ".field";
	private CheckBox nullCheckBox;
	private F field;
	
	public NullableField(String caption) {
		setCaption(caption);
		field = createField();
		nullCheckBox = new CheckBox("null", startsNull());
		nullCheckBox.addValueChangeListener((Serializable & HasValue.ValueChangeListener<Boolean>) event -> {
			updateFieldEnabled();
			markAsDirty();
		});
	}

	protected abstract F createField();
	
	protected abstract boolean isFieldEmpty(F field);
	
	protected abstract void setFieldValue(F field, T value);
	
	protected abstract boolean startsNull();
	
	public CheckBox getNullCheckBox() {
		return nullCheckBox;
	}

	public F getField() {
		return field;
	}

	@Override
	public void setId(String id) {
		super.setId(id);
		nullCheckBox.setId(id + CHECK_BOX_SUFFIX);
		field.setId(id + FIELD_SUFFIX);
	}

	@Override
	protected Component initContent() {
		HorizontalLayout layout = new HorizontalLayout();
		layout.addComponent(field);
		// Only an inner field at exactly 100% width makes the row full width and gives it the
		// spare space; other widths leave the row's width unchanged.
		if (field.getWidth() == 100.0f && field.getWidthUnits() == Sizeable.Unit.PERCENTAGE) {
			layout.setWidthFull();
			layout.setExpandRatio(field, 1.0f);
		}
		layout.addComponent(nullCheckBox);
		updateFieldEnabled();
		return layout;
	}

	private void updateFieldEnabled() {
		field.setEnabled(!isNull());	
	}
	
	public boolean isNull() {
		return nullCheckBox.getValue();
	}
	
	public boolean isEmpty() {
		// True only when the box is ticked and the inner field is also empty.
		return isNull() && isFieldEmpty(field);
	}
	
	@Override
	protected void doSetValue(T value) {
		nullCheckBox.setValue(value == null);
		setFieldValue(field, value);
	}
	
	@Override
	public T getValue() {
		return nullCheckBox.getValue() ? null : field.getValue();
	}

	public void setDescription(String description) {
		nullCheckBox.setDescription(description, ContentMode.HTML);
		field.setDescription(description, ContentMode.HTML);
	}

}
