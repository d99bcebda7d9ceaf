/*
 * Serializable bean for export preferences: the file type, which is JSON unless set otherwise, and
 * a CSV semicolon flag that starts off false.
 */
package com.torrenex.data.user.viewsettings;

import com.torrenex.report.export.base.ExportSource.FileType;

import java.io.Serializable;

public class ExportSettings implements Serializable {

	private FileType fileType = FileType.JSON;
	private boolean csvSemicolons = false;

	public FileType getFileType() {
		return fileType;
	}

	public void setFileType(FileType fileType) {
		this.fileType = fileType;
	}

	public boolean isCsvSemicolons() {
		return csvSemicolons;
	}

	public void setCsvSemicolons(boolean csvSemicolons) {
		this.csvSemicolons = csvSemicolons;
	}

}
