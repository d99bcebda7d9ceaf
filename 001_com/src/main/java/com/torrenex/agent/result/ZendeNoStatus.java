/*
 * Carries a presence flag and two directory strings, written and read as one boolean followed by
 * two UTF strings in that fixed order. It requires protocol V1.
 */
package com.torrenex.agent.result;

import com.torrenex.agent.serialization.ProtocolContext;
import com.torrenex.agent.serialization.ProtocolMessage;
import com.torrenex.agent.serialization.ProtocolVersion;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Holds ZendeNo detection status.
 *
 */
public class ZendeNoStatus implements ProtocolMessage {

    private boolean present;

    private String bootstrapBaseDir;

    private String torrenexUserDir;

    /**
     * Both directories must be non-null before write, since writeUTF cannot write null.
     */
    public ZendeNoStatus(boolean present, String bootstrapBaseDir, String torrenexUserDir) {
        this.present = present;
        this.bootstrapBaseDir = bootstrapBaseDir;
        this.torrenexUserDir = torrenexUserDir;
    }

    /**
     * Used by readers, which fill every field through read.
     */
    public ZendeNoStatus() {
    }

    @Override
    public void read(ProtocolContext context, DataInputStream in) throws IOException {
        // A stream shorter than the three fields makes the reads throw EOFException.
        present = in.readBoolean();
        bootstrapBaseDir = in.readUTF();
        torrenexUserDir = in.readUTF();
    }

    @Override
    public void write(ProtocolContext context, DataOutputStream out) throws IOException {
        // Order must match read: present, bootstrapBaseDir, torrenexUserDir.
        out.writeBoolean(present);
        out.writeUTF(bootstrapBaseDir);
        out.writeUTF(torrenexUserDir);
    }

    @Override
    public ProtocolVersion getProtocolRequirement()
    {
        return ProtocolVersion.V1;
    }

    public boolean isPresent() {
        return present;
    }

    public String getBootstrapBaseDir() {
        return bootstrapBaseDir;
    }

    public String getTorrenexUserDir() {
        return torrenexUserDir;
    }

    @Override
    public String toString() {
        return "ZendeNoStatus{" +
                "present=" + present +
                ", bootstrapBaseDir='" + bootstrapBaseDir + '\'' +
                ", torrenexUserDir='" + torrenexUserDir + '\'' +
                '}';
    }
}
