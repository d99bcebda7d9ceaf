/*
 * Final wizard step, captioned "Finished", whose content is a message supplied by the subclass and
 * shown as HTML in a layout without spacing.
 */
package com.torrenex.web.common.wizard;

import com.torrenex.web.common.widgets.WideLabel;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Component;
import com.vaadin.ui.VerticalLayout;

public abstract class MessageStep extends AbstractWizardStep {
	
	public static final String FINISHED_CAPTION = "Finished";
	
	@Override
	public String getCaption() {
		return FINISHED_CAPTION;
	}

	protected abstract String getMessage();
	
	@Override
	public Component createContent() {
		VerticalLayout layout = new VerticalLayout();
		layout.setSpacing(false);
		addMessage(layout);
		return layout;
	}

	/**
	 * Override to show more than the single message label.
	 */
	protected void addMessage(VerticalLayout layout) {
		layout.addComponent(new WideLabel(getMessage(), ContentMode.HTML));
	}

}
