/*
 * Runs the server over Java RMI: publish exports this object and binds its stub under the name
 * "server" in a registry it creates, and login exports each new session on the same port so that
 * clients receive a remote stub.
 */
package com.torrenex.auth;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;

import javax.security.auth.login.FailedLoginException;

import com.torrenex.remote.api.AgentService;
import com.torrenex.remote.api.RemoteServer;

@Singleton
public class RmiServer extends ServerServiceImpl implements ExportableServer {
	private int port;

	@Inject
	public RmiServer(@Named("remoteServerPort") int port) {
		this.port = port;
	}

	@Override
	public void publish() throws RemoteException {
		RemoteServer stub = (RemoteServer)UnicastRemoteObject.exportObject(this, port);
		// RMI call logging is switched on only when the system property torrenex.logRmi is "true".
		if (Boolean.getBoolean("torrenex.logRmi")) {
			UnicastRemoteObject.setLog(System.err);
		}
		// A second call to publish fails, since this object is already exported and a registry
		// already holds the port.
		LocateRegistry.createRegistry(port).rebind("server", stub);
	}

	@Override
	public <T extends Remote> T exportRemote(T remote) throws RemoteException {
		// A null remote is returned as null and nothing is exported.
		if (remote != null) {
			UnicastRemoteObject.exportObject(remote, port);
			return remote;
		}
		return null;
	}

	@Override
	public boolean isLocal() {
		return false;
	}

	/**
	 * Exports the logged-in session so that it can be called over RMI.
	 */
	@Override
	public AgentService login(String username, String password, boolean anonymous) throws RemoteException, FailedLoginException {
		return exportRemote(super.login(username, password, anonymous));
	}

}
