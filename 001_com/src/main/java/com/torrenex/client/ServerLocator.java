/*
 * Finds the remote server for clients: a server set through setServer is returned directly,
 * otherwise every call looks up a "host[:port]" string in JNDI and then fetches the object bound
 * as "server" from the RMI registry at that host and port. Lookups are not cached.
 */
package com.torrenex.client;

import com.torrenex.remote.api.RemoteServer;
import com.torrenex.server.DatabaseAccess;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;

import org.slf4j.Logger;

public class ServerLocator {

	public static final Logger log = DatabaseAccess.LOG;
	private static final String jndiName = "torrenex/server";

	/**
	 * Set only by setServer; while null, getServer performs a full lookup on each call.
	 */
	private static RemoteServer server;

	public static void setServer(final RemoteServer server) {
		ServerLocator.server = server;
	}

	public static RemoteServer getServer() throws RemoteException {
		if (server != null)
			return server;
		return lookupServer();
	}

	private static RemoteServer lookupServer() throws RemoteException {
		String address;
		try {
			Context ctx = new InitialContext();
			address = (String) ctx.lookup("java:comp/env/" + jndiName);
		} catch (NoInitialContextException ex) {
			// Without any JNDI context the lookup returns null rather than throwing; other naming
			// failures become RemoteException.
			log.error("No initial JNDI context found.");
			return null;
		} catch (NamingException ex) {
			throw new RemoteException(ex.getMessage(), ex);
		}

		if (address == null) {
			String msg = "No torrenex server configuration of the form \"server name\"[:port] was registered in JNDI under the name \"" + jndiName + "\"";
			log.error(msg);
			throw new RemoteException(msg);
		}
		return parseAddress(address);
	}

	private static RemoteServer parseAddress(String address) throws RemoteException {
		// Splits at the last colon and defaults to port 1099; e.g. "dbhost:2000" gives dbhost and
		// 2000, while "dbhost:abc" logs a warning and still uses dbhost with 1099.
		int i = address.lastIndexOf(':');
		int port = 1099;
		if (i > -1) {
			String portStr = address.substring(i + 1);
			address = address.substring(0, i);
			try {
				port = Integer.parseInt(portStr);
			} catch (NumberFormatException e) {
				log.warn("Invalid port " + portStr + " in the \"torrenex.server\" JNDI property");
			}
		}
		return lookupRegistry(address, port);
	}

	private static RemoteServer lookupRegistry(final String address, final int port) throws RemoteException {
		final Registry registry = LocateRegistry.getRegistry(address, port);
		try {
			return (RemoteServer) registry.lookup("server");
		} catch (NotBoundException e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}
}
