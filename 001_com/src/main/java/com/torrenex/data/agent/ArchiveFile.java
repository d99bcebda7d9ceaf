package com.torrenex.data.agent;

import com.healthmarketscience.rmiio.RemoteInputStream;

import java.io.File;
import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * An archive on the server, read directly by a local web UI or streamed over RMI.
 */
public interface ArchiveFile extends Remote {

    File getFile() throws RemoteException;

    long getFileSize() throws RemoteException;

    RemoteInputStream getRemoteInputStream() throws IOException;
}
