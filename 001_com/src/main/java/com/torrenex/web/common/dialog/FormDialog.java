/*
 * Modal window skeleton that fills a margined vertical layout in a fixed order: header, then
 * subclass content, then extras. It sizes the window from overridable default width and height.
 */
package com.torrenex.web.common.dialog;

import com.torrenex.web.common.widgets.CompactLayout;
import com.vaadin.ui.VerticalLayout;

public abstract class FormDialog extends ModalWindow {

	public static final String WINDOW_ID = "dialogWindow";
	
	protected FormDialog() {
	}
	
	@Override
	public void initWindow() {
		super.initWindow();
		// Every form dialog shares this one element id.
		setId(WINDOW_ID);
		VerticalLayout content = new CompactLayout();
		String width = getDefaultWidth();
		setWidth(width);
		String height = getDefaultHeight();
		setHeight(height);
		content.setWidthFull();
		content.setMargin(true);
		content.addComponent(getHeader());
		buildContent(content);
		// Extras are added after the content, so ButtonDialog's button bar ends up at the bottom.
		addExtras(content);
		setContent(content);
	}
	
	protected abstract void buildContent(VerticalLayout content);

	protected void addExtras(VerticalLayout content) {
	}
	
	protected String getDefaultWidth() {
		return "30em";
	}
	
	protected String getDefaultHeight() {
		return null;
	}
	
	protected abstract DialogHeader getHeader();
}
