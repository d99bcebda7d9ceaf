package com.torrenex.web.upload;

import com.vaadin.ui.Upload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * Writes an upload into a temporary file and describes the result as an UploadWrapper.
 */
class UploadReceiver implements Upload.Receiver {

	private final UploadWrapper wrapper;

	UploadReceiver(UploadWrapper wrapper) {
		this.wrapper = wrapper;
	}

	@Override
	public OutputStream receiveUpload(String filename, String mimeType) {
		try {
			File file = File.createTempFile("upload", ".tmp");
			file.deleteOnExit();
			wrapper.setFileName(filename);
			wrapper.setUploadFile(file);
			return new FileOutputStream(file);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
