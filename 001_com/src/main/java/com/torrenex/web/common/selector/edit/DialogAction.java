package com.torrenex.web.common.selector.edit;

import com.torrenex.web.common.dialog.ButtonBar;
import com.torrenex.web.common.dialog.ButtonDialog;
import com.torrenex.web.common.dialog.DialogHeader;
import com.torrenex.web.common.form.WizardStep2;
import com.vaadin.ui.VerticalLayout;

/**
 * OK/cancel dialog around an edit form. OK writes the form to the bean and, if the values are
 * valid, hands the bean to the host; cancel only tells the host. The dialog is the form's controller,
 * so the form builds its fields when the dialog is created.
 */
public class DialogAction extends ButtonDialog implements WizardStep2 {

	private final AbstractEditForm<?> form;
	private final SelectorHelp help;
	private final SelectionHost<?> host;

	public DialogAction(AbstractEditForm<?> form, SelectorHelp help, SelectionHost<?> host) {
		this.form = form;
		this.help = help;
		this.host = host;
		form.setController(this);
		initWindow();
	}

	@Override
	protected String getTitle() {
		return help.getTitle();
	}

	@Override
	protected DialogHeader getHeader() {
		return new DialogHeader(help);
	}

	@Override
	protected void buildContent(VerticalLayout content) {
		content.addComponent(form);
	}

	@Override
	protected void configureButtons(ButtonBar buttons) {
		buttons.setOkShortcut(form.isOkShortcut());
	}

	@Override
	protected String getDefaultWidth() {
		String width = form.getDialogWidth();
		return width != null ? width : super.getDefaultWidth();
	}

	@Override
	public void onOk() {
		if (form.canSave() && form.save()) {
			host.onOk();
			super.onOk();
		}
	}

	@Override
	public void onCancel() {
		host.onCancel();
		super.onCancel();
	}
}
