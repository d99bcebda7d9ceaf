/*
 * Inbox action form that shows only the shared text fields.
 */
package com.torrenex.web.config.recording.actions;

import com.torrenex.data.config.triggers.actions.InboxAction;

public class InboxForm extends TextActionForm<InboxAction> {

	@Override
	protected void createFields() {
		bindText();
	}

}
