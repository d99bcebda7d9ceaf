package com.torrenex.web.config;

/**
 * The recipient of a test mail, edited in the send test mail dialog.
 */
public class SendTestMailConfig {

	private String email;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
