/*
 * Wizard step that wraps a form. Its content is an optional HTML description above the form.
 * Advancing is blocked until the form validates, and completing saves the form. Forms that also
 * implement StepContent decide skipping and branching, and are prepared on each activation.
 */
package com.torrenex.web.common.wizard;

import com.torrenex.web.common.form.AbstractForm;
import com.torrenex.web.common.widgets.WideLabel;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Component;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

public class FormStep extends AbstractWizardStep implements CompletableStep {

	private String description;
	private String caption;
	private AbstractForm form;

	public FormStep(AbstractForm form, String caption) {
		this(form, caption, null);
	}
	
	public FormStep(AbstractForm form, String caption, String description) {
		this.form = form;
		this.caption = caption;
		this.description = description;
	}

	protected AbstractForm getForm() {
		return form;
	}
	
	protected String getDescription() {
		return description;
	}

	@Override
	public String getCaption() {
		return caption;
	}

	@Override
	public Component createContent() {
		VerticalLayout layout = new VerticalLayout();
		if (description != null) {
			layout.addComponent(new WideLabel(description, ContentMode.HTML));
		}
		addForm(layout);
		// If any child uses a percentage height, the layout is made full height so that the
		// percentage has a defined height to refer to.
		for (Component component : layout) {
			if (component.getHeightUnits() == Sizeable.Unit.PERCENTAGE) {
				layout.setHeightFull();
			}
		}
		return layout;
	}


	protected void addForm(VerticalLayout layout) {
		// A form with no bound fields adds nothing, leaving only the description, if one was
		// given.
		if (form.getBinder().getFields().count() > 0) {
			if (form.needsPanel()) {
				// Forms that ask for a panel are wrapped in a light-styled panel instead of being
				// added directly.
				Panel panel = new Panel(form);
				panel.setStyleName("light");
				panel.setContent(form);
				layout.addComponent(panel);
			} else {
				layout.addComponent(form);
			}
		}
	}
	
	@Override
	public boolean onAdvance() {
		ensureContent();
		// On failure the form is marked dirty so it repaints with its validation state, and the
		// wizard stays on this step.
		if (form.validate()) {
			return super.onAdvance();
		} else {
			form.markAsDirty();
			return false;
		}

	}

	@Override
	public void complete() {
		form.save();
	}
	
	@Override
	public boolean isSkipped() {
		if (form instanceof StepContent) {
			return ((StepContent)form).isSkipped();
		}
		return false;
	}
	
	@Override
	public boolean isBranch() {
		if (form instanceof StepContent) {
			return ((StepContent)form).isBranchPoint();
		}
		return false;
	}
	
	@Override
	public void onActivate() {
		super.onActivate();
		// Prepare runs after the base activation has done its branch bookkeeping and focus.
		if (form instanceof StepContent) {
			((StepContent)form).prepare();
		}
	}
}
