/*
 * Makes a form wizard step optional through a check box built in addForm with the given caption
 * and starting state. While it is unchecked the form is disabled, advancing succeeds without the
 * form's checks and completion skips the form.
 */
package com.torrenex.web.common.form;

import com.torrenex.web.common.form.AbstractForm;
import com.torrenex.web.common.wizard.FormStep;
import com.vaadin.data.HasValue;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;

public class ConditionalWizardStepWrapper extends FormStep {
	public static final String CHECK_BOX_ID = "conditionalCheckBox";
	public static final String CHECK_BOX_STYLE_NAME = "conditional-checkbox";
	private String checkBoxCaption;
	private boolean checked;
	private CheckBox checkBox;
	
	public ConditionalWizardStepWrapper(AbstractForm form, String caption, String description, String checkBoxCaption, boolean checked) {
		super(form, caption, description);
		this.checkBoxCaption = checkBoxCaption;
		this.checked = checked;
	}

	public boolean isConditionMet() {
		// Dereferences checkBox, which addForm creates, so calling this before the content is
		// built throws; onAdvance calls ensureContent before it.
		return checkBox.getValue();
	}
	
	@Override
	protected void addForm(VerticalLayout layout) {
		checkBox = new CheckBox(checkBoxCaption, checked);
		checkBox.setId(CHECK_BOX_ID);
		checkBox.addStyleName(CHECK_BOX_STYLE_NAME);
		checkBox.addValueChangeListener((Serializable & HasValue.ValueChangeListener<Boolean>) event -> updateEnabledState());
		layout.addComponent(checkBox);
		super.addForm(layout);
		updateEnabledState();
	}
	
	private void updateEnabledState() {
		getForm().setEnabled(isConditionMet());
	}

	@Override
	public boolean onAdvance() {
		ensureContent();
		if (isConditionMet())
			return super.onAdvance();
		else			
			return true;
	}

	@Override
	public void complete() {
		if (isConditionMet())
			super.complete();
	}

}
