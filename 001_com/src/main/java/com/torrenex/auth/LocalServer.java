package com.torrenex.auth;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.security.auth.login.FailedLoginException;

import com.torrenex.remote.api.AgentService;

/**
 * Server used inside the client's own JVM. Remote objects are returned as they are instead of
 * being exported, and sessions are wrapped so values are copied as they would be over RMI.
 */
public class LocalServer extends ServerServiceImpl {
	@Override
	public <T extends Remote> T exportRemote(T remote) {
		// No export is needed in-process. The same instance is returned, including null.
		return remote;
	}

	@Override
	public boolean isLocal() {
		return true;
	}

	/**
	 * Wraps the logged-in session in a ServerForwarder, which copies selected
	 * values passed through it.
	 */
	@Override
	public AgentService login(String username, String password, boolean anonymous) throws RemoteException, FailedLoginException {
		return new ServerForwarder(super.login(username, password, anonymous));
	}
}
