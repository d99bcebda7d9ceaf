/*
 * Turns a selector wizard step into an optional one through a check box whose state is read from
 * and stored on the bean via the given provider and setter. The box exists only when both are
 * supplied, and it starts from the bean's current flag. While it is unchecked the edit form is
 * disabled, advancing succeeds without the form's checks and completion skips the form. On
 * completion the box's state is written back to the bean; without a provider and setter the step
 * acts as a plain, always-enabled selector step.
 */
package com.torrenex.web.common.form;

import com.torrenex.agent.config.base.Bean;
import com.torrenex.web.common.selector.edit.AbstractEditForm;
import com.torrenex.web.common.selector.wizard.SelectorWizardStep;
import com.torrenex.web.common.widgets.Spacer;
import com.vaadin.data.HasValue;
import com.vaadin.data.ValueProvider;
import com.vaadin.server.Setter;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;

public class ConditionalSelectorWizardStepWrapper<T extends Bean> extends SelectorWizardStep<T> {
	public static final String CHECK_BOX_ID = "conditionalCheckBox";
	private String checkBoxCaption;
	private final ValueProvider<T, Boolean> valueProvider;
	private final Setter<T, Boolean> setter;
	/**
	 * Null until addForm runs, and stays null without both valueProvider and setter; each use
	 * checks for that.
	 */
	private CheckBox checkBox;
	
	public ConditionalSelectorWizardStepWrapper(AbstractEditForm<T> form, String caption, String checkBoxCaption, ValueProvider<T, Boolean> valueProvider, Setter<T, Boolean> setter) {
		super(form, caption);
		this.checkBoxCaption = checkBoxCaption;
		this.valueProvider = valueProvider;
		this.setter = setter;
	}
	
	public boolean isConditionMet() {
		// A missing check box counts as met, so the step is then never skipped.
		return checkBox == null || checkBox.getValue();
	}
	
	public void setChecked(boolean checked) {
		if (checkBox != null)
			checkBox.setValue(checked);
	}
	
	public void setCheckBoxVisible(boolean visible) {
		if (checkBox != null)
			checkBox.setVisible(visible);
	}
	
	@Override
	protected void addForm(VerticalLayout layout) {
		if (valueProvider != null && setter != null) {
			checkBox = new CheckBox(checkBoxCaption, computeCondition());	
			checkBox.setId(CHECK_BOX_ID);
			checkBox.addValueChangeListener((Serializable & HasValue.ValueChangeListener<Boolean>) event -> updateEnabledState());
		}
		addComponents(layout);
		super.addForm(layout);
		// Runs after the form is added because it enables or disables the form.
		updateEnabledState();
	}
	
	protected void addComponents(VerticalLayout layout) {
		if (getDescription() != null)
			layout.addComponent(new Spacer().asSmallText());
		if (checkBox != null)
			layout.addComponent(checkBox);
	}
	
	protected Boolean computeCondition() {
		return (valueProvider == null) ? true : valueProvider.apply(getBean());
	}

	protected void updateEnabledState() {
		getEditForm().setEnabled(isConditionMet());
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
		if (checkBox != null)
			setter.accept(getBean(), checkBox.getValue());
	}

}
