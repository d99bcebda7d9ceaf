package com.torrenex.web.upload;

import com.torrenex.agent.config.base.AbstractIdBean;
import com.vaadin.ui.Upload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * A file uploaded from the browser: the name it had on the client and the temp file on the server
 * that holds its content. Receives the upload itself.
 */
public class UploadWrapper extends AbstractIdBean implements Upload.Receiver {

    private String fileName;
    private File uploadFile;

    public UploadWrapper() {
        super(null);
    }

    public String getFileName() {
        return fileName;
    }

    public File getUploadFile() {
        return uploadFile;
    }

    /**
     * Writes the upload to a new temp file, which keeps the extension of the client's file name.
     */
    @Override
    public OutputStream receiveUpload(String fileName, String mimeType) {
        try {
            String name = new File(fileName).getName();
            int dot = name.lastIndexOf('.');
            uploadFile = File.createTempFile("upload", dot >= 0 ? name.substring(dot) : ".tmp");
            uploadFile.deleteOnExit();
            this.fileName = name;
            return new FileOutputStream(uploadFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
