/*
 * Link-styled button that runs the caller's click listener and also closes its enclosing popup
 * through UiUtils.
 */
package com.torrenex.web.common.widgets;

import com.torrenex.web.common.UiUtils;
import com.vaadin.ui.Button;
import com.vaadin.ui.themes.ValoTheme;

import java.io.Serializable;

public class PopupLink extends Button {

	public PopupLink(String caption, ClickListener listener) {
		super(caption, listener);
		setupButton();
	}

	private void setupButton() {
		setStyleName(ValoTheme.BUTTON_LINK);
		this.addClickListener((ClickListener & Serializable) (e) -> handleClick());
	}

	/**
	 * Subclasses may override this to change what a click does beyond the caller's listener; by
	 * default it closes the popup.
	 */
	protected void handleClick() {
		UiUtils.closePopup(this);
	}

}
