package com.torrenex.agent.request;

import com.torrenex.agent.serialization.ProtocolContext;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Runs a gc sweep on the agent.
 */
public class GcRequest extends ConfigRef
{
    @Override
    public void read(ProtocolContext ctx, DataInputStream dis) throws IOException
    {
        // The request carries no payload, so nothing is read from the stream.
        System.gc();
    }
}
