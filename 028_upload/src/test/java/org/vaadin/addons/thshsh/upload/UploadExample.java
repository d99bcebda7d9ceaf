package org.vaadin.addons.thshsh.upload;

import com.vaadin.flow.component.upload.receivers.MultiFileMemoryBuffer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Vaadin's in-memory multi-file buffer already meets the contract; two files are received. */
public class UploadExample {

    static class MemoryBuffer extends MultiFileMemoryBuffer implements UploadFieldBuffer {
    }

    public static void main(String[] args) throws IOException {
        MemoryBuffer buffer = new MemoryBuffer();
        String[] names = {"a.txt", "b.csv"};
        for (String name : names) {
            try (OutputStream out = buffer.receiveUpload(name, "text/plain")) {
                out.write(("content of " + name).getBytes(StandardCharsets.UTF_8));
            }
        }
        UploadFieldBuffer uploads = buffer;
        for (String name : names) {
            System.out.println(name + " (" + uploads.getFileData(name).getMimeType() + "): "
                    + new String(uploads.getInputStream(name).readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
