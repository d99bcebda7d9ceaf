package com.torrenex.agent;

import com.torrenex.agent.profiler.JvmtiRecorder;
import com.torrenex.agent.request.ConfigRef;
import com.torrenex.agent.result.BaseResult;
import com.torrenex.agent.result.ConnectionInfo;
import com.torrenex.agent.result.WrappedResult;
import com.torrenex.agent.serialization.ChunkedInputStream;
import com.torrenex.agent.serialization.ChunkedOutputStream;
import com.torrenex.agent.serialization.ErrorLog;
import com.torrenex.agent.serialization.ProtocolContext;
import com.torrenex.agent.serialization.ProtocolVersion;
import com.torrenex.agent.serialization.SessionId;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * The agent's end of the server link (the server's end is connection.AgentConnection): it connects
 * to the server, runs the handshake, then answers each request under its request id with the
 * result its SessionId names until the server closes the link, and connects again after a pause.
 * Meanwhile a second thread sends the pushes queued in ErrorLog under -1.
 */
public class ServerLink implements Runnable {

	private static final int TYPE = 55;
	private static final int MAGIC = 0xBCC0FAFA;

	private final String host;
	private final int port;
	private final String agentId;
	private volatile Socket socket;
	private volatile ByteArrayOutputStream unsentPush;

	public ServerLink(String host, int port, String agentId) {
		this.host = host;
		this.port = port;
		this.agentId = agentId;
	}

	/**
	 * Starts the link on a daemon thread of the agent's thread group.
	 */
	public Thread start() {
		Thread thread = new Thread(AgentConstants.threadGroup, this, "_torrenex_server_link");
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	/**
	 * Serves the server until a result ends the link; a lost or refused connection is retried every
	 * reconnectDelay milliseconds.
	 */
	@Override
	public void run() {
		long delay = AgentConfig.getLong("reconnectDelay", 10000L);
		while (true) {
			try {
				if (serve()) {
					return;
				}
				// e.g. a VM the server refuses (no licence for it)
				AgentConstants.log("server link to " + host + ":" + port + " closed by the server");
			} catch (IOException | RuntimeException e) {
				AgentConstants.log("server link to " + host + ":" + port + ": " + e);
			}
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * One connection: the handshake, then the request loop. Returns true when a result ended the
	 * link, false when the server closed it.
	 */
	boolean serve() throws IOException {
		try (Socket s = new Socket(host, port)) {
			socket = s;
			DataInputStream plainIn = new DataInputStream(s.getInputStream());
			DataOutputStream plainOut = new DataOutputStream(s.getOutputStream());
			plainOut.writeByte(TYPE);
			plainOut.writeInt(MAGIC);
			plainOut.write(new byte[100]);
			plainOut.writeInt(ProtocolVersion.values().length);
			plainOut.flush();
			if (plainIn.readByte() != TYPE || plainIn.readInt() != MAGIC) {
				throw new IOException("not a server at " + host + ":" + port);
			}
			int version = plainIn.readInt();
			String error = plainIn.readUTF();
			if (!error.isEmpty()) {
				throw new IOException(error);
			}
			ProtocolContext context = new ProtocolContext(version);
			DataInputStream in = new DataInputStream(new ChunkedInputStream(plainIn));
			DataOutputStream out = new DataOutputStream(new ChunkedOutputStream(plainOut));
			Thread pusher = new Thread(AgentConstants.threadGroup, () -> sendPushes(version, out), "_torrenex_server_push");
			pusher.setDaemon(true);
			pusher.start();
			try {
				return serveRequests(context, in, out);
			} finally {
				pusher.interrupt();
			}
		} finally {
			socket = null;
		}
	}

	/**
	 * The request loop; returns as serve does.
	 */
	private boolean serveRequests(ProtocolContext context, DataInputStream in, DataOutputStream out) throws IOException {
		while (true) {
			long requestId;
			try {
				requestId = in.readLong();
			} catch (java.io.EOFException e) {
				return false;
			}
			// -1 is a ping, which gets no answer.
			if (requestId == -1L) {
				continue;
			}
			SessionId id = SessionId.valueOf(in.readUTF());
			ConfigRef payload = id.getDefaultPayload();
			payload.read(context, in);
			BaseResult result = answer(context, id, requestId, payload);
			// finish gathers what write sends
			result.finish(context);
			synchronized (out) {
				out.writeLong(requestId);
				result.write(context, out);
				out.flush();
			}
			if (context.isClosing()) {
				return true;
			}
		}
	}

	/**
	 * Writes each push until the link ends. A push is written whole or not at all: it is put
	 * together first, in a context of its own (a WrappedResult marks its context finished). A push
	 * put together but not written when the link ended (which took its snapshot file) is written
	 * first on the next link.
	 */
	private void sendPushes(int version, DataOutputStream out) {
		try {
			while (true) {
				ByteArrayOutputStream bytes = unsentPush;
				if (bytes == null) {
					WrappedResult push = ErrorLog.getInstance().takePush();
					ProtocolContext context = new ProtocolContext(version);
					bytes = new ByteArrayOutputStream();
					try {
						DataOutputStream data = new DataOutputStream(bytes);
						data.writeLong(WrappedResult.NO_INSTANCE_ID);
						push.finish(context);
						push.write(context, data);
					} catch (Throwable t) {
						AgentConstants.log("push " + push.getType() + " not sent: " + t);
						continue;
					}
					unsentPush = bytes;
				}
				synchronized (out) {
					bytes.writeTo(out);
					out.flush();
				}
				unsentPush = null;
			}
		} catch (InterruptedException | IOException e) {
			// the link ended
		}
	}

	/**
	 * The result written inline for a request, prepared: its own result, or for an async request an
	 * empty one while its result goes out as a push under the request id.
	 */
	private BaseResult answer(ProtocolContext context, SessionId id, long requestId, ConfigRef payload) {
		if (id == SessionId.CONNECTION_INFO) {
			return new ConnectionInfo(ProtocolContext.Role.PRIMARY, agentId);
		}
		context.put("parameter", payload);
		BaseResult result = id.createResult();
		result.prepare(context);
		if (id.isAsync()) {
			// The recorder runs one task at a time, so this queues the push once the result's file
			// is done, and the push's finish holds up no other push.
			JvmtiRecorder.submit(() -> {
				ErrorLog.getInstance().send(id, null, result, null, requestId);
				return null;
			});
			return new BaseResult();
		}
		return result;
	}

	public boolean isConnected() {
		return socket != null;
	}
}
