package com.torrenex.connection;

import com.torrenex.agent.request.ConfigRef;
import com.torrenex.agent.request.HostParameter;
import com.torrenex.agent.result.BaseResult;
import com.torrenex.agent.result.ConnectionInfo;
import com.torrenex.agent.result.HostResult;
import com.torrenex.agent.result.WrappedResult;
import com.torrenex.agent.serialization.ChunkedInputStream;
import com.torrenex.agent.serialization.ChunkedOutputStream;
import com.torrenex.agent.serialization.ErrorLog;
import com.torrenex.agent.serialization.ProtocolContext;
import com.torrenex.agent.serialization.ProtocolVersion;
import com.torrenex.agent.serialization.SessionId;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AgentConnectionTest {

	/**
	 * The agent's side of the link as AgentConnection expects it: the handshake in plain streams,
	 * then requests in chunked streams, each answered under its request id by the result of its
	 * SessionId with the payload under "parameter". Returns the contexts of the requests it served.
	 */
	private static CompletableFuture<List<Object>> agent(Socket socket, int version) {
		return CompletableFuture.supplyAsync(() -> {
			List<Object> served = new ArrayList<>();
			try (Socket s = socket) {
				s.setSoTimeout(10_000);
				DataInputStream plainIn = new DataInputStream(s.getInputStream());
				DataOutputStream plainOut = new DataOutputStream(s.getOutputStream());
				plainOut.writeByte(55);
				plainOut.writeInt(0xBCC0FAFA);
				plainOut.write(new byte[100]);
				plainOut.flush();
				served.add(plainIn.readByte());
				served.add(plainIn.readInt());
				plainOut.writeInt(version);
				plainOut.flush();
				served.add(plainIn.readInt());
				String error = plainIn.readUTF();
				served.add(error);
				if (!error.isEmpty()) {
					return served;
				}
				ProtocolContext ctx = new ProtocolContext(version);
				DataInputStream in = new DataInputStream(new ChunkedInputStream(plainIn));
				DataOutputStream out = new DataOutputStream(new ChunkedOutputStream(plainOut));
				while (true) {
					long requestId = in.readLong();
					SessionId id = SessionId.valueOf(in.readUTF());
					ConfigRef payload = id.getDefaultPayload();
					payload.read(ctx, in);
					ctx.put("parameter", payload);
					BaseResult result = id == SessionId.CONNECTION_INFO ? new ConnectionInfo(ProtocolContext.Role.PRIMARY, "agent-1") : id.createResult();
					result.prepare(ctx);
					out.writeLong(requestId);
					result.write(ctx, out);
					result.finish(ctx);
					out.flush();
					served.add(ctx.isComplete());
				}
			} catch (IOException e) {
				// the server closed the link
				return served;
			}
		});
	}

	@Test
	void handshakeThenRequestAnsweredThroughTheSessionId() throws Exception {
		ConnectionPool pool = new ConnectionPool(c -> true);
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			CompletableFuture<List<Object>> agent = agent(new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort()), ProtocolVersion.values().length);
			AgentConnection connection = pool.connect(listener.accept());
			assertEquals("agent-1", connection.getConnectionInfo().getAgentId());

			// the host name and port that connect put into the context are read back by HostResult
			HostResult host = (HostResult) connection.getSessionData(SessionId.HOST, new HostParameter("seen-as"));
			InetSocketAddress remote = connection.getRemoteAddress();
			assertEquals(remote.getHostName(), host.getHostName());
			assertEquals(remote.getPort(), host.getHostPort());

			connection.close();
			assertFalse(connection.isConnected());
			List<Object> served = agent.get(10, TimeUnit.SECONDS);
			assertEquals((byte) 55, served.get(0));
			assertEquals(0xBCC0FAFA, served.get(1));
			assertEquals(ProtocolVersion.values().length, served.get(2));
			assertEquals("", served.get(3));
			// CONNECTION_INFO, then HOST, which marks the context complete
			assertEquals(List.of(false, true), served.subList(4, served.size()));
		}
	}

	/**
	 * The listener hands each accepted agent to the handshake; the primary connection is then
	 * found under its agent id until it closes.
	 */
	@Test
	void listenerRegistersTheAgentUntilItCloses() throws Exception {
		ConnectionPool pool = new ConnectionPool(c -> true);
		pool.listen(0);
		try {
			CompletableFuture<List<Object>> agent = agent(new Socket(InetAddress.getLoopbackAddress(), pool.getPort()), ProtocolVersion.values().length);
			AgentConnection connection = null;
			for (int i = 0; i < 200 && connection == null; i++) {
				Thread.sleep(50);
				connection = pool.getConnection("agent-1");
			}
			assertTrue(connection != null && connection.isConnected());
			connection.close();
			assertEquals(null, pool.getConnection("agent-1"));
			agent.get(10, TimeUnit.SECONDS);
		} finally {
			pool.close();
		}
	}

	/**
	 * A primary connection that the session handler refuses (a VM over the licence limit) is
	 * closed and not kept.
	 */
	@Test
	void refusedSessionClosesTheConnection() throws Exception {
		List<AgentConnection> offered = new ArrayList<>();
		ConnectionPool pool = new ConnectionPool(c -> offered.add(c) && false);
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			CompletableFuture<List<Object>> agent = agent(new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort()), ProtocolVersion.values().length);
			Socket accepted = listener.accept();
			assertThrows(IOException.class, () -> pool.connect(accepted));
			assertEquals(1, offered.size());
			assertFalse(offered.get(0).isConnected());
			assertEquals(null, pool.getConnection("agent-1"));
			agent.get(10, TimeUnit.SECONDS);
		}
	}

	/**
	 * A new primary connection of an agent that the session handler refuses leaves the agent's
	 * live connection in the pool.
	 */
	@Test
	void refusedReconnectKeepsTheLiveConnection() throws Exception {
		List<AgentConnection> offered = new ArrayList<>();
		ConnectionPool pool = new ConnectionPool(c -> offered.add(c) && offered.size() == 1);
		try (ServerSocket listener = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
			CompletableFuture<List<Object>> first = agent(new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort()), ProtocolVersion.values().length);
			AgentConnection live = pool.connect(listener.accept());
			CompletableFuture<List<Object>> second = agent(new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort()), ProtocolVersion.values().length);
			Socket accepted = listener.accept();
			assertThrows(IOException.class, () -> pool.connect(accepted));
			assertSame(live, pool.getConnection("agent-1"));
			live.close();
			first.get(10, TimeUnit.SECONDS);
			second.get(10, TimeUnit.SECONDS);
		}
	}

	@Test
	void versionBelowTheMinimumIsRefused() throws Exception {
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			CompletableFuture<List<Object>> agent = agent(new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort()), ErrorLog.MIN_VERSION - 1);
			AgentConnection connection = new AgentConnection(new ConnectionPool(c -> true), listener.accept());
			assertThrows(IOException.class, connection::connect);
			assertFalse(connection.isConnected());
			List<Object> served = agent.get(10, TimeUnit.SECONDS);
			assertEquals(ErrorLog.MIN_VERSION, served.get(2));
			assertTrue(((String) served.get(3)).startsWith("minimum protocol version error"));
		}
	}

	/**
	 * A WrappedResult with request id -1 is a push: it goes to the push handler with its type and
	 * the nested result created from that type; one that came before the handler is held until
	 * the handler is set.
	 */
	@Test
	void pushedResultGoesToThePushHandler() throws Exception {
		ProtocolContext ctx = new ProtocolContext(ProtocolVersion.values().length);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new WrappedResult(WrappedResult.NO_INSTANCE_ID, SessionId.CONNECTION_INFO, new ConnectionInfo(ProtocolContext.Role.SECONDARY, "pushed"), null)
				.write(ctx, new DataOutputStream(bytes));
		WrappedResult push = new WrappedResult();
		push.read(ctx, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

		BlockingQueue<Object> handled = new LinkedBlockingQueue<>();
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Socket socket = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort())) {
			AgentConnection connection = new AgentConnection(new ConnectionPool(c -> true), socket);
			connection.handleResponse(push);
			connection.setPushHandler((id, requestId, data, props) -> {
				handled.add(id);
				handled.add(data);
			});
			assertSame(SessionId.CONNECTION_INFO, handled.poll(10, TimeUnit.SECONDS));
			assertEquals("pushed", ((ConnectionInfo) handled.poll(10, TimeUnit.SECONDS)).getAgentId());
		}
	}
}
