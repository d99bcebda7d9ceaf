package com.torrenex.web.views.data.sample;

import com.torrenex.web.application.dialogs.AbstractTextWindow;
import com.torrenex.web.common.dialog.DialogHeader;
import com.torrenex.web.common.widgets.Spacer;
import com.vaadin.ui.VerticalLayout;

/**
 * Simple window that shows a detail text for the selected transaction
 */
public class DetailView extends AbstractTextWindow {

	private String title;

	public DetailView(String title, String text) {
		super(text);
		// The title is set before initWindow, because getHeader builds the header from it.
		this.title = title;
		initWindow();
	}

	@Override
	protected String getTitle() {
		// The window title is always "Detail"; the title passed in appears only in the header.
		return "Detail";
	}

	@Override
	protected void buildContent(VerticalLayout layout) {
		layout.addComponent(new Spacer());

		super.buildContent(layout);
	}

	@Override
	protected DialogHeader getHeader() {
		return new DialogHeader("detail.svg", title + " for the selected transaction");
	}

}
