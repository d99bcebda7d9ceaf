package com.torrenex.web.upload;

/**
 * Receives a finished upload.
 */
public interface UploadHandler {

	void handleUpload(UploadWrapper upload);
}
