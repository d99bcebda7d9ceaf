/*
 * Asks for a file transfer, either inline (no-arg constructor) or for a given path. Only the
 * inline flag is sent for an inline request; otherwise the temp-file flag and the path follow, and
 * read restores the three fields in the same order.
 */
package com.torrenex.agent.request;

import com.torrenex.agent.serialization.ProtocolContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Requests a file transfer.
 */
public class TransferRequest extends ConfigRef
{
    private boolean inline;
    private boolean tempFile;
    private String path;
    
    public TransferRequest()
    {
        // An inline request carries no path and leaves tempFile false.
        inline = true;
    }

    public TransferRequest(String path)
    {
        inline = false;
        this.path = path;
    }
    
    public boolean isInline()
    {
        return inline;
    }
    
    public boolean isTempFile()
    {
        return tempFile;
    }
    
    public String getPath()
    {
        return path;
    }
    
    @Override
    public void write(ProtocolContext ctx, DataOutputStream dos) throws IOException
    {
        dos.writeBoolean(inline);
        if (!inline)
        {
            // The temp-file flag sent comes from the context attribute "tempFileTransfer", not
            // from this object's field; Boolean.parseBoolean gives true only for "true" in any
            // case, so a missing attribute sends false.
            dos.writeBoolean(Boolean.parseBoolean((String)ctx.getAttribute("tempFileTransfer")));
            // writeUTF needs a non-null path, which the path constructor must supply.
            dos.writeUTF(path);
        }
    }
        
    @Override
    public void read(ProtocolContext ctx, DataInputStream dis) throws IOException
    {
        inline = dis.readBoolean();
        if (!inline)
        {
            tempFile = dis.readBoolean();
            path = dis.readUTF();
        }
    }
}
