/*
 * Builds the cog drop-down that lists the settings views. createButton() wraps a new SettingsPopup
 * in a PopupButton, and the popup holds one link per view, each tied to the access level that view
 * requires.
 */
package com.torrenex.web.application.main;

import com.torrenex.data.user.AccessLevel;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.common.widgets.IconSet;
import com.torrenex.web.common.widgets.PopupLink;
import com.torrenex.web.common.widgets.SectionLayout;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;

import org.vaadin.hene.popupbutton.PopupButton;

/**
 * Popup with settings menu entries
 */
public class SettingsPopup extends SectionLayout {
	public static final String popupId = "settingsPopup";
	public static final String dropDownId = "settingsDropDown";
	public static final String recordingLabel = "Recording & Triggers";
	public static final String recordingLinkId = "recordingSettingsLink";
	public static final String generalLinkId = "generalSettingsLink";
	public static final String logFilesLinkId = "logFilesLink";
	
	public static PopupButton createButton() {
		// The cast picks the String-caption constructor for the null caption, so the button shows
		// only the cog icon.
		PopupButton button = new PopupButton((String) null);
		button.setIcon(IconSet.COG);
		button.setContent(new SettingsPopup());
		button.setId(dropDownId);
		return button;
	}

	public SettingsPopup() {
		setId(popupId);
		addComponent(buildContent());
	}

	private Component buildContent() {
		VerticalLayout section = createSection(false);
		addLink(section, recordingLabel, AccessLevel.PROFILER, ViewType.RECORDING, recordingLinkId);
		addLink(section, "General Settings", AccessLevel.ADMIN, ViewType.GENERAL_SETTINGS, generalLinkId);
		addLink(section, "Log Files", AccessLevel.VIEWER, ViewType.LOG_FILES, logFilesLinkId);
		return section;
	}

	/** Adds link to settings view */
	private void addLink(VerticalLayout section, String label, AccessLevel access, ViewType type, String id) {
		// Access is checked when the link is clicked, not when it is built, so all three links are
		// shown to every user. When checkAccess returns false, the click does not navigate.
		PopupLink link = new PopupLink(label, (Button.ClickListener & Serializable) e -> {
			TorrenexApplication app = TorrenexApplication.getInstance();
			if (app.checkAccess(access)) {
				app.navigate(type);
			}
		});
		link.setId(id);
		section.addComponent(link);
	}
}
