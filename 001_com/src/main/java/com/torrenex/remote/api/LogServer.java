package com.torrenex.remote.api;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Makes server-side objects reachable by the client: over RMI they are exported, in one JVM they
 * are handed on as they are.
 */
public interface LogServer {
	<T extends Remote> T exportRemote(T remote) throws RemoteException;
}
