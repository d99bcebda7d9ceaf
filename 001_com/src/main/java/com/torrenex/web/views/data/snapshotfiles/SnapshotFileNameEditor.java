/*
 * Edit form for a snapshot file with one required name text field. The field is bound to getName
 * and setName, so edits flow back into the file object being edited.
 */
package com.torrenex.web.views.data.snapshotfiles;

import com.torrenex.data.file.SnapshotFile;
import com.torrenex.web.common.selector.edit.AbstractEditForm;
import com.vaadin.ui.TextField;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("serial")
public class SnapshotFileNameEditor extends AbstractEditForm<SnapshotFile> {

	public static final String NAME_FIELD = "name";

	@Override
	protected void createFields() {
		TextField nameTextField = createNameField();
		// The getter fills the field from the file, and the setter writes the edited name back
		// into the same object.
		bindField(nameTextField, vmFile -> vmFile.getName(), (vmFile, name) -> vmFile.setName(name));
	}

	@NotNull
	private TextField createNameField() {
		return createTextField(NAME_FIELD, "Name", "Please enter a name");
	}	
}
