/*
 * Checks whether both sides see the same temp file: for an inline request the writer creates a
 * world-readable, world-writable temp file and sends its path, and the reader stores "true" or
 * "false" under context key tempFileTransfer depending on whether it can read that path. For a
 * non-inline request the writer copies the request's temp-file flag into that key and deletes the
 * named file when it lies directly in java.io.tmpdir.
 */
package com.torrenex.agent.result;

import com.torrenex.agent.AgentConstants;
import com.torrenex.agent.request.TransferRequest;
import com.torrenex.agent.serialization.ProtocolContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

public class TempFileTransfer extends BaseResult {

    private String tempFilePath;

    public String getTempFilePath() {
        return tempFilePath;
    }

    @Override
    public void read(ProtocolContext context, DataInputStream dIn) throws IOException {
        // A false flag means no path follows and the context key stays unset.
        if (dIn.readBoolean()) {
            tempFilePath = dIn.readUTF();
            boolean ok = false;
            try {
                if (tempFilePath.length() > 0) {
                    File tempFile = new File(tempFilePath);
                    if (tempFile.exists() && tempFile.canRead()) {
                        ok = true;
                    }
                }
            } catch (Throwable e) {
                ok = false;
            }
            context.put("tempFileTransfer", String.valueOf(ok));
        }
    }

    @Override
    public void write(ProtocolContext context, DataOutputStream dOut) throws IOException {
        TransferRequest parameter = (TransferRequest) context.get("parameter");
        dOut.writeBoolean(parameter.isInline());
        if (parameter.isInline()) {
            File tempFile = null;
            try {
                tempFile = File.createTempFile("jf_test", ".test");
                tempFile.setWritable(true, false);
                tempFile.setReadable(true, false);
            } catch (Throwable e) {
                AgentConstants.logError(e);
            }
            // An empty path is sent when creation failed; the reader treats it as not ok.
            dOut.writeUTF(tempFile == null ? "" : tempFile.getAbsolutePath());
        } else {
            context.put("tempFileTransfer", String.valueOf(parameter.isTempFile()));
            if (parameter.getPath().length() > 0) {
                File tempFile = new File(parameter.getPath());
                if (isInTempDirectory(tempFile)) {
                    tempFile.delete();
                }
            }
        }
    }

    /**
     * Only direct children count: both paths are canonicalized, resolving links and dots, so
     * tmpdir/../etc/x gets parent /etc and is rejected, as is tmpdir/sub/x.
     */
    private static boolean isInTempDirectory(File file) {
        String tempDir = System.getProperty("java.io.tmpdir");
        if (tempDir == null) {
            return false;
        }
        try {
            File base = new File(tempDir).getCanonicalFile();
            File parent = file.getCanonicalFile().getParentFile();
            return parent != null && parent.equals(base);
        } catch (IOException e) {
            return false;
        }
    }
}
