/*
 * Declares a lookup that returns an uploaded file's data, or a stream of its content, by file
 * name.
 */
package org.vaadin.addons.thshsh.upload;

import com.vaadin.flow.component.upload.receivers.FileData;

import java.io.InputStream;

public interface UploadFieldBuffer {
    /**
     * These constants hold the names of the two lookup methods below, as plain strings.
     */
    static final String GET_FILE_DATA = "getFileData";
    static final String GET_INPUT_STREAM = "getInputStream";
    FileData getFileData(String fileName);
    InputStream getInputStream(final String filename);
}
