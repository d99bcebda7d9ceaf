/*
 * Abstract panel that shows a subclass's HTML message with its icon as a background image, placed
 * between two vertical spacers. Subclasses must call init before anything else. It creates the
 * label that updateLabel and the layout use, then registers the panel for theme changes so the
 * icon URL is resolved again on each switch.
 */
package com.torrenex.web.views.widgets;

import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.application.events.ThemeAware;
import com.torrenex.web.common.widgets.CompactLayout;
import com.torrenex.web.common.widgets.Spacer;
import com.vaadin.server.ThemeResource;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;

public abstract class MessagePanel extends CompactLayout implements ThemeAware {

	protected static final ThemeResource infoIcon = new ThemeResource("icons/info.svg");
	
	private Label messageLabel;

	protected MessagePanel() {
	}
	
	protected abstract String getMessage();
	protected abstract ThemeResource getMessageIcon();
	
	protected void init() {
		setSizeFull();
		messageLabel = new Label("", ContentMode.HTML);
		messageLabel.addStyleName("message");
		messageLabel.setWidthFull();
		updateLabel();
		
		buildLayout();
		TorrenexApplication.getInstance().addThemeListener(this);
	}

	@Override
	public void themeChanged() {
		updateLabel();
	}

	protected void updateLabel() {
		// The theme resource id is turned into a URL on every update, which is why a theme change
		// triggers a fresh call.
		String resolved = TorrenexApplication.getInstance().resolveUrl(getMessageIcon().getResourceId());
		// The message is inserted into HTML as is, so any markup in it is rendered.
		messageLabel.setValue("<div style=\"background-image: url("+ resolved +");\">" + getMessage() + "</div>");
	}

	private void buildLayout() {
		removeAllComponents();
		Spacer.addVerticalSpacer(this);
		addComponent(createContentLayout());
		Spacer.addVerticalSpacer(this);
	}
	
	private HorizontalLayout createContentLayout() {
		HorizontalLayout contentLayout = new HorizontalLayout();
		contentLayout.setMargin(true);
		contentLayout.setWidthFull();
		contentLayout.addComponent(messageLabel);
		contentLayout.setExpandRatio(messageLabel, 1f);
		return contentLayout;
	}
}
