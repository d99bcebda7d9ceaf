/*
 * Sends a file together with its dump id. write sends the id first and then the file through
 * SnapshotTransfer; read takes the id, makes sure the agent's transfer directory exists, and
 * receives the file into it. The transfer outcome is kept for getResult, which stays null on an
 * instance that has only been written.
 */
package com.torrenex.agent.request;

import com.torrenex.agent.AgentConstants;
import com.torrenex.agent.serialization.ProtocolContext;
import com.torrenex.agent.serialization.SnapshotTransfer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Sends a file.
 */
public class FileSendRequest extends ConfigRef
{
    private long dumpId;
    private File   file;
    private SnapshotTransfer.TransferOutcome result;

    public FileSendRequest()
    {
    }

    public FileSendRequest(long dumpId, File file)
    {
        this.dumpId = dumpId;
        this.file = file;
    }

    @Override
    public void write(ProtocolContext ctx, DataOutputStream dos) throws IOException
    {
        dos.writeLong(dumpId);
        // The id must come before the file, matching the order in which read takes them.
        SnapshotTransfer.writeFile(ctx, dos, null, file, false);
    }

    @Override
    public void read(ProtocolContext ctx, DataInputStream dis) throws IOException
    {
        dumpId = dis.readLong();
        
        File dest = AgentConstants.getTransferDirectory();
        // mkdirs creates any missing parent directories; its result is not checked, and a
        // directory that already exists is used as it is.
        dest.mkdirs();
        result = SnapshotTransfer.readFile(ctx, dis, dest);
    }

    public long getDumpId()
    {
        return dumpId;
    }

    public SnapshotTransfer.TransferOutcome getResult()
    {
        return result;
    }
}
