/*
 * Lazily builds a subclass-supplied resource and serves its stream and MIME type through it.
 * Subclasses write data into files from createTempFile, which are tracked so deleteTempFiles can
 * remove them and drop the delegate for a rebuild on the next request.
 */
package com.torrenex.web.common.download;

import com.vaadin.server.ConnectorResource;
import com.vaadin.server.DownloadStream;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class TempFileResource implements ConnectorResource {

	private ConnectorResource delegate;
	private List<File> tempFiles = new ArrayList<>();

	protected abstract ConnectorResource createDelegate();

	@Override
	public DownloadStream getStream() {
		ensureDelegate();
		return delegate.getStream();
	}

	@Override
	public String getMIMEType() {
		ensureDelegate();
		return delegate.getMIMEType();
	}

	private void ensureDelegate() {
		if (delegate == null) {
			delegate = createDelegate();
		}
	}

	protected File createTempFile() throws IOException {
		File tempExportFile = File.createTempFile("torrenex", "export");
		// Backup removal at JVM exit if deleteTempFiles is never called.
		tempExportFile.deleteOnExit();
		tempFiles.add(tempExportFile);
		return tempExportFile;
	}

	public void deleteTempFiles() {
		for (File file : tempFiles) {
			file.delete();
		}
		delegate = null;
	}

}
