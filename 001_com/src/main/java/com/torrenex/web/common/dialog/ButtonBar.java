/*
 * Builds a horizontal bar with an optional primary OK button and an optional cancel button, whose
 * clicks call onOk or onCancel on the handler given at construction. The caption, visibility,
 * shortcut and enabled setters only matter before build, which reads them once to create the
 * buttons. Build may run only once. The button getters return null until build has run, or when
 * that button was set hidden.
 */
package com.torrenex.web.common.dialog;

import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.shared.Registration;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;

import java.io.Serializable;

public class ButtonBar extends HorizontalLayout {

	public static final String OK_ID = "windowOk";
	public static final String CANCEL_ID = "windowCancel";
	
	public interface ButtonHandler {
		void onOk();

		void onCancel();
	}

	private boolean built = false;
	private Button okButton;
	private Button cancelButton;
	private ButtonHandler handler;
	private String cancelCaption;
	private boolean cancelVisible;
	private boolean okVisible;
	private String okCaption;
	private boolean okShortcut;
	private boolean okEnabled;
	private Registration registration;

	public ButtonBar(ButtonHandler handler) {
		this.handler = handler;
		this.cancelCaption = "Cancel";
		this.cancelVisible = true;
		this.okVisible = true;
		this.okCaption = "OK";
		this.okShortcut = true;
		this.okEnabled = true;
	}

	/**
	 * A second call throws IllegalStateException, so a bar can never be filled with duplicate
	 * buttons.
	 */
	public void build() {
		if (built) {
			throw new IllegalStateException();
		}
		addStyleName("dialog-button-box");
		if (okVisible) {
			okButton = new Button(getOkCaption());
			// The registration is kept so that unregister can later detach the OK handler while
			// leaving the button in place. The intersection cast makes the lambda serializable
			// along with the component.
			registration = okButton.addClickListener((Button.ClickListener & Serializable) event -> handler.onOk());
			okButton.setStyleName("primary");
			okButton.setEnabled(okEnabled);
			okButton.setId(OK_ID);
			if (isOkShortcut()) {
				// With the shortcut on, pressing Enter clicks OK.
				okButton.setClickShortcut(KeyCode.ENTER);
			}
			addComponent(okButton);
		}
		if (isCancelVisible()) {
			cancelButton = new Button(getCancelCaption(), (Button.ClickListener & Serializable) event -> handler.onCancel());
			cancelButton.setId(CANCEL_ID); 
			addComponent(cancelButton);
		}
		built = true;
	}

	/**
	 * Only valid after build has created the OK button, since registration is assigned there.
	 */
	public void unregister() {
		registration.remove();
	}

	public Button getOkButton() {
		return okButton;
	}
	
	public Button getCancelButton() {
		return cancelButton;
	}

	public String getCancelCaption() {
		return cancelCaption;
	}

	public void setCancelCaption(String cancelCaption) {
		this.cancelCaption = cancelCaption;
	}

	public void setOkVisible(boolean okVisible) {
		this.okVisible = okVisible;
	}

	public boolean isCancelVisible() {
		return cancelVisible;
	}

	public void setCancelVisible(boolean cancelVisible) {
		this.cancelVisible = cancelVisible;
	}

	public String getOkCaption() {
		return okCaption;
	}

	public void setOkCaption(String okCaption) {
		this.okCaption = okCaption;
	}

	public boolean isOkShortcut() {
		return okShortcut;
	}

	public void setOkShortcut(boolean okShortcut) {
		this.okShortcut = okShortcut;
	}

	public void setOkEnabled(boolean okEnabled) {
		this.okEnabled = okEnabled;
	}
}
