package com.torrenex.web.upload;

import com.torrenex.agent.config.base.AbstractXmlBean;

import java.io.File;

/**
 * A file the user uploaded: its original name and the temporary file that holds its content.
 */
public class UploadWrapper extends AbstractXmlBean {

	private String fileName;
	private File uploadFile;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public File getUploadFile() {
		return uploadFile;
	}

	public void setUploadFile(File uploadFile) {
		this.uploadFile = uploadFile;
	}
}
