/*
 * Upload dialog for a server configuration file. It passes the ExportImportTab on as upload
 * handler, so the uploaded file reaches that tab's handleUpload; this class only supplies the
 * title and header.
 */
package com.torrenex.web.config.admin.global;

import com.torrenex.web.common.dialog.DialogHeader;
import com.torrenex.web.upload.UploadDialog;

public class ImportConfigDialog extends UploadDialog {

	public ImportConfigDialog(ExportImportTab context) {
		super(context);
		initWindow();
	}

	@Override
	protected String getTitle() {
		return "Import Server Configuration";
	}

	@Override
	protected DialogHeader getHeader() {
		return new DialogHeader("import.svg", "Upload XML file for import", "You can import a previously exported server configuration, either from this torrenex server or from another torrenex server. All currently defined settings will be overwritten, except for the current user.");
	}
}
