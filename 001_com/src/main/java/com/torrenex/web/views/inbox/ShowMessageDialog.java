/*
 * Shows one message read-only in a dialog. If the text starts with "<html>" in any letter case, it
 * is rendered as HTML in a full-width label. Any other text goes into a 15-row read-only text
 * area. The Cancel button is hidden, so the dialog closes only through OK, which gets the initial
 * focus.
 */
package com.torrenex.web.views.inbox;

import com.torrenex.web.common.dialog.ButtonDialog;
import com.torrenex.web.common.dialog.DialogHeader;
import com.torrenex.web.common.widgets.Spacer;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Component;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.VerticalLayout;

public class ShowMessageDialog extends ButtonDialog {
	private String message;
	public ShowMessageDialog (String message) {
		// The message must be stored before initWindow() sets up the window, and it must not be
		// null, because buildContent calls toLowerCase on it.
		this.message = message;
		initWindow();
	}
	@Override
	protected void buildContent (VerticalLayout layout) {
		layout.addComponent(new Spacer());
		// The check is case-insensitive, so "<HTML><b>Hi</b>" takes the label branch, while "
		// <html>" with a leading space falls through to plain text.
		if (message.toLowerCase().startsWith("<html>")) {
			Label html = new Label(message, ContentMode.HTML);
			html.setWidthFull();
			layout.addComponent(html);
		} else {
			TextArea messageField = new TextArea();
			messageField.setValue(message);
			messageField.setReadOnly(true);
			messageField.setWidthFull();
			messageField.setRows(15);
			// Putting the cursor at 0 keeps a long message scrolled to its first line.
			messageField.setCursorPosition(0);
			layout.addComponent(messageField);
		}
	}
	@Override
	protected String getDefaultWidth () {
		return "50em";
	}
	@Override
	protected String getTitle () {
		return "Show Message";
	}
	@Override
	protected DialogHeader getHeader () {
		return new DialogHeader("document.svg", "Show message", "This inbox item has an associated message.");
	}
	@Override
	public void initWindow () {
		super.initWindow();
		// This runs after the base window setup, so the button bar already exists when Cancel is
		// hidden.
		getButtonBar().getCancelButton().setVisible(false);
	}
	@Override
	protected Component.Focusable getInitialFocus () {
		return getButtonBar().getOkButton();
	}
}
