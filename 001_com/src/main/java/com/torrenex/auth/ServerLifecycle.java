/*
 * Declares shutdown, a shutdown-in-progress check and access to the RemoteServer.
 */
package com.torrenex.auth;

import com.torrenex.remote.api.RemoteServer;

public interface ServerLifecycle {
	void shutdown();

	boolean isShuttingDown();

	RemoteServer getServer();
}
