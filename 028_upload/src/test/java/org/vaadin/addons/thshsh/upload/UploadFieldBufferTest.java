package org.vaadin.addons.thshsh.upload;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;

import org.junit.jupiter.api.Test;

class UploadFieldBufferTest {

    @Test
    void filesAreFoundByNameAndTheConstantsNameTheLookups() throws Exception {
        UploadExample.MemoryBuffer received = new UploadExample.MemoryBuffer();
        try (OutputStream out = received.receiveUpload("a.txt", "text/plain")) {
            out.write(new byte[] {1, 2});
        }
        UploadFieldBuffer buffer = received;

        assertArrayEquals(new byte[] {1, 2}, buffer.getInputStream("a.txt").readAllBytes());
        assertEquals("text/plain", buffer.getFileData("a.txt").getMimeType());
        UploadFieldBuffer.class.getMethod(UploadFieldBuffer.GET_FILE_DATA, String.class);
        UploadFieldBuffer.class.getMethod(UploadFieldBuffer.GET_INPUT_STREAM, String.class);
    }
}
