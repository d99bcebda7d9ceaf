package com.torrenex.connection;

import com.torrenex.agent.result.ConnectionInfo;
import com.torrenex.agent.serialization.ProtocolContext;
import com.torrenex.agent.util.NamedThreadFactory;

import java.io.IOException;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The server's agent connections. Each accepted socket becomes an AgentConnection whose handshake
 * runs here; a primary connection is then kept under its agent id until it closes. The executor
 * runs the queued and typed requests of all connections.
 */
public class ConnectionPool {

	private static final ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory("agent-connection", true, 5));

	private final Map<String, AgentConnection> connections = new ConcurrentHashMap<>();

	public static ExecutorService getExecutor() {
		return executor;
	}

	/**
	 * Runs the handshake on an accepted socket. A failed handshake closes the socket and throws.
	 */
	public AgentConnection connect(Socket socket) throws IOException {
		AgentConnection connection = new AgentConnection(this, socket);
		connection.connect();
		ConnectionInfo info = connection.getConnectionInfo();
		if (info.getRole() == ProtocolContext.Role.PRIMARY) {
			connections.put(info.getAgentId(), connection);
		}
		return connection;
	}

	/**
	 * Removes the agent's entry only while it is still this connection, so a newer connection of
	 * the same agent stays.
	 */
	public void unregister(String agentId, AgentConnection connection) {
		connections.remove(agentId, connection);
	}
}
