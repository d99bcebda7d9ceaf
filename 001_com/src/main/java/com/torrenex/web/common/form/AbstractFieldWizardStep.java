/*
 * Runs one wizard step as a dialog holding a single form that the subclass supplies through
 * createContentField. buildContent creates and lays out that form, and the other overrides read it
 * afterwards for the OK shortcut, the initial focus, saving on OK and discarding edits on cancel.
 * Subclasses can refuse to advance with isAdvanceAllowed and react to a successful save in
 * onValidated.
 */
package com.torrenex.web.common.form;

import com.torrenex.web.common.dialog.ButtonBar;
import com.torrenex.web.common.dialog.ButtonDialog;
import com.vaadin.ui.Component;
import com.vaadin.ui.VerticalLayout;

public abstract class AbstractFieldWizardStep extends ButtonDialog implements WizardStep2 {
	/**
	 * Set only in buildContent; every other method here dereferences it, so they need the content
	 * built first.
	 */
	private AbstractForm<?, ?> contentField;
	
	protected AbstractFieldWizardStep() {
	}
	
	protected abstract AbstractForm<?, ?> createContentField();

	@Override
	protected void configureButtons(ButtonBar buttonBar) {
		super.configureButtons(buttonBar);		
		buttonBar.setOkShortcut(contentField.isOkShortcut());
	}
	
	@Override
	protected void buildContent(VerticalLayout layout) {
		contentField = createContentField();
		layout.addComponent(contentField);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public final void onOk() {
		// The dialog closes and onValidated runs only when the form is valid, its values are
		// written to its bean and advancing is allowed.
		if (contentField.save() && isAdvanceAllowed()) {
			super.onOk();
			onValidated();
		}
	}
	
	protected void onValidated() {
		
	}
	
	public AbstractForm<?, ?> getContentField() {
		return contentField;
	}

	protected boolean isAdvanceAllowed() {
		return true;
	}
	
	@Override
	public void onCancel() {
		contentField.discardChanges();
		super.onCancel();
	}
	
	@Override
	protected Component.Focusable getInitialFocus() {
		return contentField.getInitialFocus();
	}

}
