/*
 * Shows a dialog step for the logged-in user's account, with an AccountForm over the session's
 * user as its content. When validation passes, the user is saved and a notice tells whether
 * anything was changed.
 */
package com.torrenex.web.config.account;

import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.common.dialog.DialogHeader;
import com.torrenex.web.common.form.AbstractFieldWizardStep;
import com.torrenex.web.common.form.AbstractForm;
import com.vaadin.ui.Notification;

/**
 * View for {@link com.torrenex.data.user.User} account settings
 */
public class AccountSettingsView extends AbstractFieldWizardStep {

	public AccountSettingsView() {
		initWindow();
	}

	@Override
	protected String getTitle() {
		return "Account Settings";
	}

	@Override
	protected AbstractForm createContentField() {
		return new AccountForm(this, TorrenexApplication.getInstance().getUser());
	}

	@Override
	protected DialogHeader getHeader() {
		return new DialogHeader("edit.svg", "Edit your account settings.");
	}

	@Override
	protected void onValidated() {
		// The base handling runs before the save below.
		super.onValidated();
		// The form has written the changes into the session's user, which the server stores.
		TorrenexApplication.getInstance().saveUser();
		// The save above runs either way, but the notice appears only when the form reports a
		// change.
		if(getContentField().isModified()){
			Notification.show("Your changes were saved.");
		}
	}
}
