/*
 * Serves a disk file as an uncached download with the shared attachment, length and optional gzip
 * headers.
 */
package com.torrenex.web.common.download;

import com.vaadin.server.DownloadStream;
import com.vaadin.server.FileResource;

import java.io.File;

public class FileDownloadResource extends FileResource {

	private String filename;
	private long encodedLength;

	public FileDownloadResource(File file, String filename) {
		this(file, filename, -1l);
	}

	public FileDownloadResource(File file, String filename, long encodedLength) {
		super(file);
		this.filename = filename;
		this.encodedLength = encodedLength;
		setCacheTime(DownloadStreamResource.CACHE_TIME);
	}

	@Override
	public DownloadStream getStream() {
		// Content-Length is the file's size on disk, read at each request; encodedLength -1 omits
		// the gzip headers.
		return DownloadStreamResource.applyHeaders(super.getStream(), filename, getSourceFile().length(), encodedLength);
	}

}
