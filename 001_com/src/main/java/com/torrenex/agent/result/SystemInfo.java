/*
 * Reports whether a named directory exists under the agent's data directory, plus the OS name,
 * architecture and version from system properties.
 */
package com.torrenex.agent.result;

import com.torrenex.agent.AgentConstants;
import com.torrenex.agent.request.TransferParameter;
import com.torrenex.agent.serialization.ProtocolContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Transports information about the system like the existence of the requested directory and the operating system
 */
public class SystemInfo extends BaseResult {

    /**
     * Set only by read; on the writing side these fields keep their defaults.
     */
    private boolean tempDirectoryExists;
    private String osName;
    private String osArch;
    private String osVersion;

    public boolean isTempDirectoryExists() {
        return tempDirectoryExists;
    }

    public String getOsName() {
        return osName;
    }

    public String getOsArch() {
        return osArch;
    }

    public String getOsVersion() {
        return osVersion;
    }

    @Override
    public void write(ProtocolContext context, DataOutputStream dOut) throws IOException {
        // Requires a TransferParameter under context key "parameter"; String.valueOf turns a null
        // directory name into "null" rather than failing.
        TransferParameter parameter = (TransferParameter) context.get("parameter");
        dOut.writeBoolean(new File(AgentConstants.getDataDirectory(), String.valueOf(parameter.getDirectoryName())).isDirectory());
        // read must consume the boolean and the three strings in this same order.
        dOut.writeUTF(System.getProperty("os.name"));
        dOut.writeUTF(System.getProperty("os.arch"));
        dOut.writeUTF(System.getProperty("os.version"));
    }

    @Override
    public void read(ProtocolContext context, DataInputStream dIn) throws IOException {
        tempDirectoryExists = dIn.readBoolean();
        osName = dIn.readUTF();
        osArch = dIn.readUTF();
        osVersion = dIn.readUTF();
    }
}
