package com.torrenex.web.config.admin.global;

import com.vaadin.shared.Registration;

/**
 * While attached to an SMTP form, lets a test mail be sent only while the form's fields are valid.
 */
public class TestMailHelper {

	private Registration registration;

	public void attach(SmtpConfigForm form) {
		detach();
		registration = form.getBinder().addStatusChangeListener(event -> form.setTestMailEnabled(!event.hasValidationErrors()));
	}

	public void detach() {
		if (registration != null) {
			registration.remove();
			registration = null;
		}
	}
}
