/*
 * Base form for actions that produce a snapshot artifact. It binds a snapshot-name text field,
 * then a separator, then an inbox checkbox, to the ArtifactAction getters and setters. Subclasses
 * supply getTypeName, which goes into the name field's tooltip, as in "memory snapshot" for heap
 * dumps.
 */
package com.torrenex.web.config.recording.actions;

import com.torrenex.data.config.triggers.actions.ArtifactAction;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.TextField;

public abstract class ArtifactActionForm<T extends ArtifactAction> extends ActionForm<T> {

	public static final String ARTIFACT_NAME_FIELD = "artifactName";
	public static final String CREATE_INBOX_ITEM_FIELD = "createInboxItem";

	protected ArtifactActionForm() {
	}

	@Override
	protected void createFields() {
		bindField(createNameField(), ArtifactAction::getArtifactName, ArtifactAction::setArtifactName);
		addSeparator();
		bindField(createInboxField(), ArtifactAction::isCreateInboxItem, ArtifactAction::setCreateInboxItem);
	}

	private TextField createNameField() {
		TextField snapshotName = createTextField(ARTIFACT_NAME_FIELD, "Snapshot name", "Please enter a name for the snapshot");
		// The tooltip uses HTML content mode, so the type name is inserted into HTML text.
		snapshotName.setDescription("After completion, you can go to the \"snapshots\" data view, to locate the " + getTypeName() + " under this name.", ContentMode.HTML);
		return snapshotName;
	}

	/**
	 * The returned text is placed in an HTML tooltip, so it is read as HTML.
	 */
	public abstract String getTypeName();
	
	private CheckBox createInboxField () {
		CheckBox checkBox = createCheckBox(CREATE_INBOX_ITEM_FIELD, "Send to inbox of all users with viewing rights");
		checkBox.setDescription("If selected, a message will be delivered to the inbox of all users that have viewing rights for the associated JVM. The user can download the snapshot directly from the inbox.", ContentMode.HTML);
		return checkBox;
	}

}
