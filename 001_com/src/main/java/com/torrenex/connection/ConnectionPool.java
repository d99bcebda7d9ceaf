package com.torrenex.connection;

import com.google.inject.Inject;
import com.torrenex.agent.result.ConnectionInfo;
import com.torrenex.agent.serialization.ProtocolContext;
import com.torrenex.agent.util.NamedThreadFactory;
import com.torrenex.server.DatabaseAccess;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The server's agent connections. Each accepted socket becomes an AgentConnection whose handshake
 * runs here; a primary connection is then handed to the session handler and, once it is taken,
 * kept under its agent id until it closes. The executor runs the queued and typed requests of all
 * connections.
 */
public class ConnectionPool {

	private static final ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory("agent-connection", true, 5));

	private final Map<String, AgentConnection> connections = new ConcurrentHashMap<>();

	private volatile ServerSocket listener;

	private final SessionHandler sessionHandler;

	@Inject
	public ConnectionPool(SessionHandler sessionHandler) {
		this.sessionHandler = sessionHandler;
	}

	public static ExecutorService getExecutor() {
		return executor;
	}

	/**
	 * Listens for agents on the given port (0 picks a free one). Each accepted socket gets its
	 * handshake on the executor; a failed handshake is logged and that socket closed.
	 */
	public synchronized void listen(int port) throws IOException {
		final ServerSocket serverSocket = new ServerSocket(port);
		listener = serverSocket;
		executor.submit(new Runnable() {
			public void run() {
				while (!serverSocket.isClosed()) {
					try {
						final Socket socket = serverSocket.accept();
						executor.submit(new Runnable() {
							public void run() {
								try {
									connect(socket);
								} catch (IOException e) {
									DatabaseAccess.LOG.warn("agent connection from " + socket.getRemoteSocketAddress() + " refused: " + e.getMessage());
								}
							}
						});
					} catch (IOException e) {
						if (!serverSocket.isClosed()) {
							DatabaseAccess.LOG.error("agent listener", e);
						}
					}
				}
			}
		});
	}

	public int getPort() {
		return listener.getLocalPort();
	}

	/**
	 * Stops accepting agents; open connections stay.
	 */
	public synchronized void close() throws IOException {
		if (listener != null) {
			listener.close();
		}
	}

	public AgentConnection getConnection(String agentId) {
		return connections.get(agentId);
	}

	/**
	 * Runs the handshake on an accepted socket. A failed handshake closes the socket and throws; so
	 * does a primary connection that the session handler refuses.
	 */
	public AgentConnection connect(Socket socket) throws IOException {
		AgentConnection connection = new AgentConnection(this, socket);
		connection.connect();
		ConnectionInfo info = connection.getConnectionInfo();
		if (info.getRole() == ProtocolContext.Role.PRIMARY) {
			boolean opened = false;
			try {
				opened = sessionHandler.open(connection);
			} finally {
				if (!opened) {
					connection.close();
				}
			}
			if (!opened) {
				throw new IOException("agent " + info.getAgentId() + " refused");
			}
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

	/**
	 * Turns a primary agent connection into a session; false refuses the agent.
	 */
	public interface SessionHandler {

		boolean open(AgentConnection connection) throws IOException;

	}
}
