/*
 * Button drawn as a Valo link with an extra small-link-button style; setStyleName replaces earlier
 * style names, then addStyleName appends the extra one.
 */
package com.torrenex.web.common.widgets;

import com.vaadin.ui.Button;
import com.vaadin.ui.themes.ValoTheme;

public class SmallLinkButton extends Button {

	public SmallLinkButton(String caption) {
		super(caption);
		applyStyles();
	}

	public SmallLinkButton(String caption, ClickListener listener) {
		super(caption, listener);
		applyStyles();
	}

	private void applyStyles() {
		setStyleName(ValoTheme.BUTTON_LINK);
		addStyleName("small-link-button");
	}

}
