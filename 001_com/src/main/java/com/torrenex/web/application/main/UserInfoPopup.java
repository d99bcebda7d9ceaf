/*
 * Builds the user drop-down. createButton() puts a new UserInfoPopup into a PopupButton whose
 * caption starts as the not-logged-in text. The popup shows two information labels, an Account
 * Settings link that opens AccountSettingsView, and a Logout link that resets the application to
 * login. It registers itself as an application data listener in its constructor and fills the
 * labels when a LOGGED_IN event arrives.
 */
package com.torrenex.web.application.main;

import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.application.events.ApplicationEvent;
import com.torrenex.web.application.events.ApplicationEventListener;
import com.torrenex.web.application.events.ApplicationEventType;
import com.torrenex.web.common.widgets.IconSet;
import com.torrenex.web.common.widgets.PopupLink;
import com.torrenex.web.config.account.AccountSettingsView;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;

import org.vaadin.hene.popupbutton.PopupButton;

/**
 * Popup with information about the logged in user
 */
public class UserInfoPopup extends VerticalLayout implements ApplicationEventListener {
	public static final String popupId = "userDropDown";
	public static final String buttonId = "userDropDownButton";
	public static final String accountLinkId = "accountLink";
	public static final String logoutLinkId = "logoutLink";
	public static final String accessLevelLabelId = "accessLevelLabel";
	public static final String notLoggedInText = "<not logged in>";
	
	/**
	 * Both labels hold a non-breaking space until the first LOGGED_IN event replaces their text.
	 */
	private Label loggedInLabel;
	private Label accessLevelLabel;

	public static PopupButton createButton() {
		PopupButton dropDown = new PopupButton(notLoggedInText);
		dropDown.addStyleName("wide-header-button");
		dropDown.setIcon(IconSet.USER);
		dropDown.setContent(new UserInfoPopup());
		dropDown.setId(buttonId);
		return dropDown;
	}

	public UserInfoPopup() {
		setId(popupId);
		setSizeUndefined();
		
		VerticalLayout textLayout = new VerticalLayout();
		textLayout.setMargin(false);
		textLayout.setSizeUndefined();
		loggedInLabel = createInfoLabel();
		textLayout.addComponent(loggedInLabel);
		accessLevelLabel = createInfoLabel();
		accessLevelLabel.setId(accessLevelLabelId);
		textLayout.addComponent(accessLevelLabel);
		addComponent(textLayout);
		
		PopupLink accountLink = new PopupLink("Account Settings", (Button.ClickListener & Serializable) e -> {
			new AccountSettingsView().open();
		});
		accountLink.setId(accountLinkId);
		addComponent(accountLink);
		
		PopupLink logoutLink = new PopupLink("Logout", (Button.ClickListener & Serializable) e -> {
			TorrenexApplication.getInstance().resetToLogin();
		});
		logoutLink.setId(logoutLinkId);
		addComponent(logoutLink);
		
		// Registration happens once per instance, so each popup made by createButton() receives
		// application events from construction on.
		TorrenexApplication.getInstance().addDataListener(this);
	}

	/** @return a small label that can be wide */
	private Label createInfoLabel() {
		// HTML content mode lets the non-breaking-space entity render as a blank, and later lets
		// onEvent use bold tags and line breaks in the same label.
		Label label = new Label("&nbsp;", ContentMode.HTML);
		label.addStyleName("small-text");
		label.setWidth(null);
		label.setSizeUndefined();
		return label;
	}

	@Override
	public void onEvent(ApplicationEvent event) {
		// All other event types are ignored. The login time is formatted with the application's
		// date-time format and shown under a bold heading, indented by two non-breaking spaces.
		// The access level is appended in its string form.
		if (event.getType() == ApplicationEventType.LOGGED_IN) {
			TorrenexApplication app = TorrenexApplication.getInstance();
			loggedInLabel.setValue("<b>Logged in since</b><br/>&nbsp;&nbsp;" + TorrenexApplication.getInstance().getDateTimeFormat().format(app.getLoginTime()));
			accessLevelLabel.setValue("<b>Access level</b><br/>&nbsp;&nbsp;" + app.getUser().getAccessLevel());
		}
	}
}
