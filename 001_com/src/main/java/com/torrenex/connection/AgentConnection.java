package com.torrenex.connection;

import com.torrenex.core.service.DataStore;
import com.torrenex.agent.request.ConfigRef;
import com.torrenex.agent.result.BaseResult;
import com.torrenex.agent.result.ConnectionInfo;
import com.torrenex.agent.result.WrappedResult;
import com.torrenex.agent.serialization.ChunkedInputStream;
import com.torrenex.agent.serialization.ChunkedOutputStream;
import com.torrenex.agent.serialization.ErrorLog;
import com.torrenex.agent.serialization.ProtocolContext;
import com.torrenex.agent.serialization.SessionId;
import com.torrenex.agent.util.NamedThreadFactory;
import com.torrenex.server.DatabaseAccess;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;

/**
 * Connection to one agent over a socket. Requests are written under one lock, which is held until
 * the answer is read, so only one exchange is on the wire at a time. A reader thread reads all the
 * agent sends: each answer under its request id, and under -1 the WrappedResults the agent sends
 * unasked (pushes and the later results of async requests).
 */
public class AgentConnection implements DataStore {

	private static final Logger LOG = DatabaseAccess.LOG;
	
	private ConnectionPool pool;
	// The socket may be set to null by another thread at any time
	private volatile Socket socket;
	private InetSocketAddress remoteAddress;
	private DataInputStream input;
	private DataOutputStream output;
	private ProtocolContext protocol;
	private ConnectionInfo info;
	private long nextRequestId = 1;
	/**
	 * Async callbacks keyed by request id. They are completed by handleResponse, not by doSend,
	 * when a pushed result with that id arrives.
	 */
	private final Map<Long, ResponseCallback> pending = Collections.synchronizedMap(new HashMap<Long, ResponseCallback>());
	private volatile PushHandler pushHandler;
	/** Pushes that came before the push handler, in order; touched on the push thread only. */
	private final Queue<WrappedResult> held = new ArrayDeque<WrappedResult>();
	private volatile CloseListener closeListener;
	private final ReentrantLock lock = new ReentrantLock();
	/**
	 * The result the answer on the wire is read into, and where the reader hands it back (or the
	 * failure that ended the link).
	 */
	private volatile BaseResult awaited;
	private final BlockingQueue<Object> replies = new LinkedBlockingQueue<Object>();
	/**
	 * Handles the pushes one at a time in the order they arrive, on at most one thread, which ends
	 * when idle.
	 */
	private final ExecutorService pushes = new ThreadPoolExecutor(0, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory("agent-push", true, 5));

	public AgentConnection(ConnectionPool pool, Socket socket) {
		this.pool = pool;
		this.socket = socket;
		this.remoteAddress = (InetSocketAddress) socket.getRemoteSocketAddress();
	}
	
	/**
	 * The pushes held until now are handed to the handler first, in order, on the push thread.
	 */
	public void setPushHandler(PushHandler pushHandler) {
		this.pushHandler = pushHandler;
		pushes.execute(this::handOver);
	}

	public void setCloseListener(CloseListener closeListener) {
		this.closeListener = closeListener;
	}
	
	/**
	 * May run more than once and from several threads. The listener is called every time and the
	 * socket is set to null, which makes isConnected false.
	 */
	public void close() {
		if (closeListener != null) {
			closeListener.closed();
		}
		if (pushHandler == null) {
			// closed before a handler was set: the held pushes are dropped
			pushes.execute(held::clear);
		}
		try {
			Socket s = this.socket;
			if (s != null) {
				s.close();
			}
		} catch (Throwable ignore) {
		}
		socket = null;
		if (info != null /*may be null if close() is triggered by an error during handshake*/ && info.getRole() == ProtocolContext.Role.PRIMARY) {
			pool.unregister(info.getAgentId(), this);
		}
	}
	
	@Override
	public BaseResult getSession(SessionId id) throws IOException {
		return getSessionData(id, null);
	}
	
	@Override
	public BaseResult getSessionData(SessionId id, ConfigRef payload) throws IOException{
		return doSend(id, payload, null);
	}

	@Override
	public void readData(SessionId id, ConfigRef payload, ResponseCallback<?> callback) throws IOException {
		doSend(id, payload, callback);
	}
	
	/**
	 * Async ids read only an empty BaseResult inline, and their callback is parked in pending.
	 * Sync callbacks are called after the lock is released, so they can send again without holding
	 * the wire. Any failure closes the connection, reports to the callback and is rethrown. If the
	 * protocol does not support the id's requirement, nothing is sent and the fresh, unread result
	 * is returned.
	 */
	private <T extends BaseResult>T doSend(SessionId id, ConfigRef payload, ResponseCallback<T> callback) throws IOException {
		BaseResult data = (id.isAsync() ? new BaseResult() : id.createResult());
		lock.lock();
		try {
			if (!isConnected()) {
				IOException closed = new IOException("connection closed");
				if (callback != null) {
					callback.onError(closed);
				}
				throw closed;
			}
			try {
				if (protocol.supports(id.getRequirement())) {
					if (callback != null && id.isAsync()) {
						// The callback must be registered before the id is written, so a reply
						// that arrives quickly still finds it.
						pending.put(nextRequestId, callback);
					}
					awaited = data;
					// Ids start at 1 and only grow. -1 is kept for pings and pushes.
					output.writeLong(nextRequestId++);
					output.writeUTF(id.name());
					payload = (payload != null) ? payload : id.getDefaultPayload();
					payload.write(protocol, output);
					output.flush();
					data.setTimestamp(System.currentTimeMillis());
					awaitReply();
					if (protocol.isClosing()) {
						close();
					}
				}
			} catch (RuntimeException | Error | IOException e) {
				close();
				if (callback != null) {
					callback.onError(e);
				}
				throw e;
			}
		} finally {
			lock.unlock();
		}
		if (callback != null && !id.isAsync()) {
			((ResponseCallback) callback).onResponse(data);
		}
		return (T) data;
	}

	/**
	 * Runs on the pool executor in order. Failures are not passed on here, though doSend has
	 * already told each record's callback through onError.
	 */
	@Override
	public void saveRecords(final Collection<Request> records) {
		ConnectionPool.getExecutor().submit(new Runnable() {
			public void run() {
				for (Request record : records) {
					try {
						doSend(record.getType(), record.getPayload(), record.getCallback());
					} catch (Throwable t) {
					}
				}
			}
		});
	}

	@Override
	public <T extends BaseResult> void readTypedData(final SessionId id, final ConfigRef payload, final ResponseCallback<T> callback) {
		ConnectionPool.getExecutor().submit(new Runnable() {
			public void run() {
				try {
					doSend(id, payload, callback);
				} catch (Throwable t) {
				}
			}
		});
	}
	
	/**
	 * Returns null if no response arrives within the timeout. The one-slot queue holds the single
	 * expected result.
	 */
	public BaseResult sendAndWait(SessionId id, ConfigRef payload, int timeout, TimeUnit unit) throws InterruptedException {
		final BlockingQueue<Object>queue = new ArrayBlockingQueue<Object>(1);
		readTypedData(id, payload, new ResponseCallback<BaseResult>() {
			@Override
			public void onResponse(BaseResult data) {
				queue.add(data);
			}

			@Override
			public void onError(Throwable t) {
				queue.offer(t);
			}
		});
		Object result = queue.poll(timeout, unit);
		return (result instanceof BaseResult) ? (BaseResult) result : null;
	}

	private void awaitReply() throws IOException {
		Object reply;
		try {
			reply = replies.take();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("interrupted while waiting for the agent");
		}
		if (reply instanceof IOException) {
			throw (IOException) reply;
		}
	}

	/**
	 * The reader thread: an answer goes to the request waiting for it, a WrappedResult to
	 * handleResponse. It ends with the link, and a failure closes the connection and is handed to
	 * the request waiting, if any.
	 */
	private void readReplies() {
		try {
			while (true) {
				long id = input.readLong();
				if (id == WrappedResult.NO_INSTANCE_ID) {
					final WrappedResult push = new WrappedResult();
					push.read(protocol, input);
					push.setTimestamp(System.currentTimeMillis());
					// handled off the reader, so a handler may send requests on this connection
					pushes.submit(new Runnable() {
						public void run() {
							try {
								handleResponse(push);
							} catch (RuntimeException e) {
								LOG.error("push " + push.getType() + " from " + remoteAddress, e);
							}
						}
					});
				} else {
					awaited.read(protocol, input);
					replies.add(awaited);
				}
			}
		} catch (Throwable t) {
			replies.add(t instanceof IOException ? t : new IOException(t));
			Socket s = socket;
			if (s != null && !s.isClosed()) {
				close();
			}
		}
	}

	public void handleResponse(WrappedResult push) {
		// A request id of -1 marks an unsolicited push, not a reply.
		if (push.getInstanceId() == -1L) {
			held.add(push);
			handOver();
		} else {
			ResponseCallback callback = pending.remove(push.getInstanceId());
			if (callback != null) {
				callback.onResponse(push.getNested());
			}
		}
	}

	/**
	 * Hands the held pushes in order to the push handler, if one is set yet.
	 */
	private void handOver() {
		WrappedResult push;
		while (pushHandler != null && (push = held.poll()) != null) {
			if (push.getNested() != null) {
				pushHandler.handle(push.getType(), push.getTimestamp(), push.getNested(), push.getProperties());
			}
		}
	}

	/**
	 * Handshake: one type byte, an int check value and 100 skipped bytes. The check value is
	 * echoed back, then the agent's version is read and answered with a version and an error
	 * string, where an empty string means accepted. Only after that are the streams switched to
	 * chunked framing. Last, the connection info is fetched, which decides registration in the
	 * pool on close.
	 */
	public void connect() throws IOException {
		lock.lock();
		try {
			try {
				DataInputStream plainIn = new DataInputStream(socket.getInputStream());
				DataOutputStream plainOut = new DataOutputStream(socket.getOutputStream());
				byte contentType = plainIn.readByte();
				if (contentType == 55) {
					int magicNumber = plainIn.readInt();
					if (magicNumber == -1128203526) {
						plainIn.skipBytes(100);
						plainOut.writeByte(55);
						plainOut.writeInt(-1128203526);
						plainOut.flush();
						int agentVersion = plainIn.readInt();
						if (agentVersion < ErrorLog.MIN_VERSION) {
							String msg = "minimum protocol version error: " + agentVersion + ", " + ErrorLog.MIN_VERSION;
							plainOut.writeInt(ErrorLog.MIN_VERSION);
							plainOut.writeUTF(msg);
							plainOut.flush();
							throw new IOException(msg);
						}
						plainOut.writeInt(agentVersion);
						plainOut.writeUTF("");
						plainOut.flush();
						protocol = new ProtocolContext(agentVersion);
						protocol.setProperty("hostName", remoteAddress.getHostName());
						protocol.setProperty("hostPort", remoteAddress.getPort());
						input = new DataInputStream(new ChunkedInputStream(plainIn));
						output = new DataOutputStream(new ChunkedOutputStream(plainOut));
						ConnectionPool.getExecutor().submit(this::readReplies);
					} else {
						throw new IOException("wrong magic number " + magicNumber);
					}
				} else if (contentType == 22) {
					// Writes 100 zero bytes before failing when the type byte is 22.
					plainOut.write(new byte[100]);
					throw new IOException("wrong content type, agent tries to connect with SSL");
				} else {
					throw new IOException("wrong content type " + contentType);
				}
			} finally {
				// Output is set only on a successful handshake, so any failure above closes the
				// socket.
				if (output == null) {
					close();
				}
			}
			info = (ConnectionInfo) getSession(SessionId.CONNECTION_INFO);
		} finally {
			lock.unlock();
		}
	}
	
	public InetSocketAddress getRemoteAddress() {
		return remoteAddress;
	}
	
	public ConnectionInfo getConnectionInfo() {
		return info;
	}

	public boolean isConnected() {
		Socket s = socket;
		return (s != null && s.isConnected());
	}

	/**
	 * Returns true if the ping was written and false if writing failed, which also closes the
	 * connection. Throws TimeoutException if the lock was not free in time or the wait was
	 * interrupted.
	 */
	public boolean ping(long timeout, TimeUnit unit) throws TimeoutException {
		try {
			if (lock.tryLock(timeout, unit)) {
				try {
					// Request id -1 is used as the ping marker.
					output.writeLong(-1L);
					output.flush();
					return true;
				} catch (Throwable t) {
					System.out.println("closed by ping");
					close();
					return false;
				} finally {
					lock.unlock();
				}
			}
		} catch (InterruptedException ex) {
			LOG.error("interrupted during ping", ex);
		}
		throw new TimeoutException();
	}
	
	public interface CloseListener {

		void closed();
		
	}

	public interface PushHandler {

		void handle(SessionId sessionId, long timestamp, BaseResult data, Properties props);

	}

	public static abstract class ResponseCallback<T extends BaseResult> {

		public abstract void onResponse(T data);

		public void onError(Throwable t) {
			
		}

	}

}
