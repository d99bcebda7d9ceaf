/*
 * A form dialog that appends a centred OK/cancel bar below its content and acts as the bar's own
 * button handler.
 */
package com.torrenex.web.common.dialog;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.VerticalLayout;

public abstract class ButtonDialog extends FormDialog {

	private ButtonBar buttonBar;

	protected ButtonDialog() {
	}

	@Override
	public void initWindow() {
		// The bar is created before super.initWindow because that call runs addExtras, which uses
		// the bar.
		buttonBar = createButtonBar();
		super.initWindow();
	}

	@Override
	protected void addExtras(VerticalLayout content) {
		// Subclasses change captions and visibility in configureButtons, which must run before
		// build because build reads those settings once.
		configureButtons(buttonBar);
		buttonBar.build();
		content.addComponent(buttonBar);
		content.setComponentAlignment(buttonBar, Alignment.MIDDLE_CENTER);
	}

	protected ButtonBar createButtonBar() {
		return new ButtonBar(this);
	}

	protected void configureButtons(ButtonBar buttons) {
	}

	public ButtonBar getButtonBar() {
		return buttonBar;
	}
	
	/**
	 * Needs initWindow to have run with OK visible, since getOkButton is null otherwise.
	 */
	public void setOkEnabled(boolean enabled) {
		buttonBar.getOkButton().setEnabled(enabled);
	}

}
