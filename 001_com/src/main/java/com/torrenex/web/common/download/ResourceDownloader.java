/*
 * Download extension that, after each request it handles, deletes the temporary files of a
 * TempFileResource it serves, so export files don't pile up between downloads.
 */
package com.torrenex.web.common.download;

import com.vaadin.server.FileDownloader;
import com.vaadin.server.Resource;
import com.vaadin.server.ResourceReference;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinResponse;

import java.io.IOException;

public class ResourceDownloader extends FileDownloader {

	public ResourceDownloader(Resource resource) {
		super(resource);
	}

	public String getDownloadUrl() {
		return getResourceReference().getURL();
	}

	@Override
	public boolean handleConnectorRequest(VaadinRequest request, VaadinResponse response, String path) throws IOException {
		try {
			return super.handleConnectorRequest(request, response, path);
		} finally {
			// Runs in finally so the files go even when serving fails; the resource then rebuilds
			// its delegate on the next request.
			Resource resource = getResourceReference().getResource();
			if (resource instanceof TempFileResource) {
				((TempFileResource) resource).deleteTempFiles();
			}
		}
	}

	private ResourceReference getResourceReference() {
		return (ResourceReference) getState().resources.get("dl");
	}

}
