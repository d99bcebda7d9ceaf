/*
 * Builds the global settings page: an SMTP button panel followed by four forms, each in its own
 * titled panel. All four forms edit the same GlobalConfig and report edits to the same listener.
 * SMTP settings are edited in a separate dialog whose callback refreshes the panel's status and
 * marks the config modified. Callers use enableAll, isAllEnabled and saveAll to handle the four
 * forms as one unit.
 */
package com.torrenex.web.config.admin.global;

import com.welneria.framework.events.ModifiedListener;
import com.torrenex.data.config.GlobalConfig;
import com.torrenex.web.common.form.AbstractForm;
import com.torrenex.web.config.common.ConfigButtonPanel;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

/**
 * Panel that allows editing of some global configuration options
 */
public class GlobalConfigPanel extends Panel {
	
	private ConsolidationForm consolidationForm;
	/**
	 * Named overloadForm; it holds the CapForm shown under "Overload Protection".
	 */
	private CapForm overloadForm;
	private DisplayForm displayForm;
	private ModifiedListener context;
	private GlobalConfig globalConfig;
	private ConfigButtonPanel smtpPanel;
	private UpdatesForm updateForm;

	public GlobalConfigPanel(ModifiedListener context, GlobalConfig globalConfig) {
		this.context = context;
		this.globalConfig = globalConfig;
		smtpPanel = new ConfigButtonPanel("Sending E-Mails", "SMTP server", this::openSmtpDialog);
		// The status is set once here; after that it is refreshed only by the SMTP dialog
		// callback.
		updateSmtpVerbose();
		consolidationForm = new ConsolidationForm(context, globalConfig);
		overloadForm = new CapForm(context, globalConfig);
		displayForm = new DisplayForm(context, globalConfig);
		updateForm = new UpdatesForm(context, globalConfig);
		VerticalLayout layout = new VerticalLayout();
		layout.addComponent(smtpPanel);
		layout.addComponent(createSection(consolidationForm, "Data Consolidation"));
		layout.addComponent(createSection(overloadForm, "Overload Protection"));
		layout.addComponent(createSection(displayForm, "Global display options"));
		layout.addComponent(createSection(updateForm, "Update options"));
		setContent(layout);
	}

	/**
	 * Wraps one form in a titled panel, so each section gets its own frame and caption.
	 */
	private Panel createSection(AbstractForm form, String title) {
		Panel result = new Panel(title);
		VerticalLayout layout = new VerticalLayout();
		layout.addComponent(form);
		result.setContent(layout);
		return result;
	}

	private void updateSmtpVerbose() {
		// The panel status shows the verbose text of the SMTP config.
		smtpPanel.setStatus(globalConfig.getSmtpConfig().getVerbose());
	}

	private void openSmtpDialog() {
		// The callback given to the dialog refreshes the status first and then flags the change to
		// the listener.
		new SmtpConfigPage(globalConfig.getSmtpConfig(), () -> {
			updateSmtpVerbose();
			context.modified();
		}).open();
	}
	
	/**
	 * Only the four forms are enabled; the SMTP panel is left as it is.
	 */
	public void enableAll() {
		consolidationForm.setEnabled(true);
		overloadForm.setEnabled(true);
		displayForm.setEnabled(true);
		updateForm.setEnabled(true);		
	}
	
	public boolean isAllEnabled() {
		// True only when all four forms are enabled; the SMTP panel is not checked.
		return consolidationForm.isEnabled() && overloadForm.isEnabled() && displayForm.isEnabled() && updateForm.isEnabled();
	}

	/**
	 * Writes the four forms into the global config; false, with the form's error shown, if one does not validate.
	 */
	public boolean saveAll() {
		// The && chain saves in the order consolidation, overload, display, updates and stops at
		// the first failure. Forms after a failing one are not written, while the forms before it
		// have already been written to the shared config.
		return consolidationForm.save() && overloadForm.save() && displayForm.save() && updateForm.save();
	}
}
