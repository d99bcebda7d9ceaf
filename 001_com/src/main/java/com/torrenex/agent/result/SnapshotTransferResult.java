/*
 * Moves a snapshot file, or an error message in its place, between agent and receiver through
 * SnapshotTransfer, then lets the receiver place the file at a chosen target. write may delete the
 * local file; read records where the file landed and whether it is uncompressed, and writeTo
 * relies on that flag.
 */
package com.torrenex.agent.result;

import com.torrenex.agent.serialization.ProtocolContext;
import com.torrenex.agent.serialization.SnapshotTransfer;
import com.torrenex.agent.util.ClassNames;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

public abstract class SnapshotTransferResult extends BaseResult implements FileDumpable {

    protected File snapshotFile;
    protected String errorMessage;
    private boolean uncompressed;
    private long transferredBytes;

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public void write(ProtocolContext context, DataOutputStream dOut) throws IOException {
        // In CONTENT mode the file's bytes were streamed, so the local copy is deleted.
        if (SnapshotTransfer.writeSnapshot(context, dOut, errorMessage, snapshotFile, allowsFileTransfer()) ==
            SnapshotTransfer.TransferMode.CONTENT) {
            snapshotFile.delete();
        }
    }

    @Override
    public void read(ProtocolContext context, DataInputStream dIn) throws IOException {
        SnapshotTransfer.TransferOutcome outcome = SnapshotTransfer.readSnapshot(context, dIn, dumpDirectory);
        errorMessage = outcome.getErrorMessage();
        snapshotFile = outcome.getFile();
        // Guarantees a non-empty error message whenever no file arrived, so callers can check
        // errorMessage alone.
        if (snapshotFile == null && (errorMessage == null || errorMessage.isEmpty())) {
            errorMessage = "Did not receive the snapshot file";
        }
        uncompressed = outcome.getMode() == SnapshotTransfer.TransferMode.FILENAME_UNCOMPRESSED;
        transferredBytes = outcome.getSize();
    }

    @Override
    public void writeTo(File target) throws IOException {
        if (snapshotFile != null) {
            // A compressed file is moved by rename when possible; an uncompressed one, or a failed
            // rename, is copied through copyFileWithCompression with the uncompressed flag, then
            // the source is deleted.
            if (uncompressed || !snapshotFile.renameTo(target)) {
                ClassNames.copyFileWithCompression(snapshotFile, target, uncompressed);
                snapshotFile.delete();
                snapshotFile = target;
            }
        }
    }

    @Override
    public long getSize() {
        return transferredBytes;
    }

    /**
     * Subclasses return false to forbid file transfer.
     */
    protected boolean allowsFileTransfer() {
        return true;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("SnapshotTransferResult{");
        sb.append("file=").append(snapshotFile);
        sb.append(", errorMessage='").append(errorMessage).append('\'');
        sb.append("} ").append(super.toString());
        return sb.toString();
    }
}
