package com.torrenex.auth;

import java.rmi.RemoteException;

import com.torrenex.remote.api.RemoteServer;

/**
 * A RemoteServer that can make itself reachable from other processes.
 */
public interface ExportableServer extends RemoteServer {
	/**
	 * Registers the server in the external framework, like the RMI registry
	 */
	void publish() throws RemoteException;
}
