/*
 * Header row with a 64-pixel theme icon on the left and an HTML label taking the rest of the
 * width, showing a bold title and an optional subtitle below it.
 */
package com.torrenex.web.common.dialog;

import com.vaadin.server.ThemeResource;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Image;
import com.vaadin.ui.Label;

public class DialogHeader extends HorizontalLayout {
	public DialogHeader(HeaderContent content) {
		this(content.getIcon(), content.getTitle(), content.getSubtitle());
	}
	
	public DialogHeader(String icon, String title) {
		this(icon, title, null);
	}
	
	public DialogHeader(String icon, String title, String subtitle) {
		setWidthFull();
		// The icon is a file name under the theme's icons folder; for example, "info.png" resolves
		// to "icons/info.png".
		Image img = new Image(null, new ThemeResource("icons/" + icon));
		img.setWidth(64, Unit.PIXELS);
		img.setHeight(64, Unit.PIXELS);
		img.setStyleName("dialog-header-icon");
		addComponent(img);
		StringBuilder lblText = new StringBuilder();
		// Title and subtitle go into the label as raw HTML, so any markup in them is rendered
		// rather than shown as text.
		lblText.append("<b>").append(title).append("</b>");
		if (subtitle != null) {
			lblText.append("<div class=\"subtitle\">").append(subtitle).append("</div>");
		}
		Label lbl = new Label(lblText.toString(), ContentMode.HTML);
		lbl.setWidthFull();
		if (subtitle == null) {
			// Only the title-only label gets this style, which lets the one-line and two-line
			// headers be styled differently.
			lbl.addStyleName("dialog-header-label");
		}
		addComponent(lbl);
		// An expand ratio of 1 gives the label all the width left over after the fixed-size icon.
		setExpandRatio(lbl, 1.0f);
	}
}
