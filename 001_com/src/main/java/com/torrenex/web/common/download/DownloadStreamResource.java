package com.torrenex.web.common.download;

import com.vaadin.server.DownloadStream;
import com.vaadin.server.StreamResource;

import java.io.ByteArrayInputStream;

public class DownloadStreamResource extends StreamResource {

	/** Not cached: a second download from the same URL (another export format) fetches anew. */
	public static final int CACHE_TIME = 0;

	public static DownloadStream applyHeaders(DownloadStream stream, String filename, long contentLength, long encodedLength) {
		if (stream != null) {
			// A non-negative encoded length means the bytes are gzip-compressed, and the
			// connection is closed after the body is sent.
			if (encodedLength > -1) {
				stream.setParameter("Content-Encoding", "gzip");
				stream.setParameter("Connection", "close");
			}
			stream.setParameter("Content-Disposition", "attachment; filename=\"" + filename + "\"");
			if (contentLength > -1) {
				// The Content-Length is the length of the bytes sent, e.g. 300 for a file of 1000
				// bytes stored gzipped in 300, which the browser unpacks. The header is skipped if
				// that length is -1.
				stream.setParameter("Content-Length", Long.toString(contentLength));
			}
		}
		return stream;
	}

	private long contentLength;
	private long encodedLength;

	public DownloadStreamResource(StreamSource streamSource, long length, long encodedLength, String filename) {
		super(streamSource, filename);
		this.encodedLength = encodedLength;
		setMIMEType("application/octet-stream");
		setCacheTime(CACHE_TIME);
		contentLength = length;
	}

	public DownloadStreamResource(byte[] array, String filename) {
		// Each stream wraps the same array, so the resource can be downloaded repeatedly.
		this((StreamSource) () -> new ByteArrayInputStream(array), array.length, -1l, filename);
	}

	public DownloadStreamResource(InputStreamProvider inputStreamProvider, long length, String filename) {
		this((StreamSource) inputStreamProvider::getInputStream, length, -1, filename);
	}

	public DownloadStreamResource(InputStreamProvider inputStreamProvider, long length, long encodedLength, String filename) {
		this((StreamSource) inputStreamProvider::getInputStream, length, encodedLength, filename);
	}

	@Override
	public DownloadStream getStream() {
		return applyHeaders(super.getStream(), getFilename(), contentLength, encodedLength);
	}

}
