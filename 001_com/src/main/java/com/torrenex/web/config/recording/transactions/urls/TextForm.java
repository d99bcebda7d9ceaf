/*
 * Edits a text element, whose only field is a fixed text.
 */
package com.torrenex.web.config.recording.transactions.urls;

import com.torrenex.agent.config.transactions.naming.TextElement;
import com.vaadin.ui.TextField;

public class TextForm extends ElementForm<TextElement> {
	public static final String TEXT_KEY = "text";

	@Override
	protected void createFields() {
		bindField(createTextField(), TextElement::getText, TextElement::setText);
	}

	/**
	 * This no-argument overload hands off to the inherited three-argument createTextField. The
	 * call is resolved by the number of arguments, so it does not call itself.
	 */
	private TextField createTextField() {
		return createTextField(TEXT_KEY, "Text", "Please enter a fixed text");
	}
}
