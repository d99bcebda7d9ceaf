/*
 * Tracks the return id of RMI calls and, depending on it, either runs a tracking handshake over
 * the connection or names the remote socket. The caller invokes handleNextCall before the return
 * id is read, so that readInt can inspect that single value and set the replaceReturn or
 * exceptionPending flag. readSplitting then consumes those flags. It returns a MetricKey from the
 * handshake reply, a "RMI: address" string for a negative id when splitting is enabled, or null.
 */
package sun.rmi.transport;

import com.torrenex.agent.base.AgentBootstrap;
import com.torrenex.agent.base.flags.ErrorReporter;
import com.torrenex.agent.base.calltree.MetricKey;
import com.torrenex.agent.base.cassandra.AddressFormat;
import com.torrenex.agent.base.cassandra.RmiInterceptor;
import com.torrenex.agent.base.util.reflect.FieldHandle;
import com.torrenex.agent.base.util.reflect.ReflectionUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import sun.rmi.transport.tcp.TCPConnection;

/**
 * Connection input stream that watches the return id of RMI calls and answers
 * the tracking handshake.
 */
public class TorrenexConnectionInputStream extends ConnectionInputStream {

	public static final byte RETURN_REPLACEMENT = 0x79;
	public static final short PROTOCOL_VERSION = 1;

	private boolean expectingReturnId;
	private boolean replaceReturn;
	private boolean exceptionPending;
	private Connection connection;
	private static volatile FieldHandle socketField;
	private final RmiInterceptor addressConfig;
	private final int marker;

	public TorrenexConnectionInputStream(Connection conn,
			RmiInterceptor addressConfig, int marker) throws IOException {
		super(conn.getInputStream());
		this.connection = conn;
		this.addressConfig = addressConfig;
		this.marker = marker;
	}

	@Override
	public int readInt() throws IOException {
		int readInt = super.readInt();

		// Only the first int read after handleNextCall is treated as the return id, because the
		// flag is cleared after every read; later ints pass through unchanged.
		if (expectingReturnId) {
			if (readInt == marker) {
				replaceReturn = true;
			} else if (readInt < 0) {
				exceptionPending = true;
			}
		}

		expectingReturnId = false;
		return readInt;
	}

	public void handleNextCall() {
		this.expectingReturnId = true;
	}

	public Object readSplitting() throws IOException {
		try {
			if (replaceReturn) {
				DataOutputStream stream = new DataOutputStream(
						connection.getOutputStream());

				// The request is written as the marker byte, the protocol version, the session
				// token and a zero int, and is flushed before the reply is read back.
				stream.writeByte(RETURN_REPLACEMENT);
				stream.writeShort(PROTOCOL_VERSION);
				stream.writeLong(AgentBootstrap.getSessionToken());
				stream.writeInt(0);

				stream.flush();

				// The reply fields are read in order: a short and an int, both discarded, then the
				// mask, the metric id and the sequence. A metric id of 0 yields no key and falls
				// through to null.
				readShort();
				readInt();
				long mask = readLong();
				int metricId = readInt();
				long seq = readLong();

				if (metricId != 0) {
					MetricKey n = new MetricKey(metricId, mask);
					n.setTimestamp(seq);
					return n;
				}

			} else if (exceptionPending && addressConfig.getSplit()
					&& canResolveSocket(connection)) {
				Socket socket = (Socket) socketField.get(connection);

				if (socket == null) {
					return null;
				}

				String address = socket.getInetAddress().toString();
				// InetAddress.toString gives "host/literal", or "/literal" when there is no host
				// name; only the leading slash is stripped.
				if (address.startsWith("/")) {
					address = address.substring(1);
				}
				if (addressConfig.getSplitType() == AddressFormat.IP) {
					return "RMI: " + address;
				} else {
					return "RMI: " + address + ":" + socket.getPort();
				}
			}

			return null;
		} finally {
			// Clearing both flags in finally means each return id triggers at most one handshake
			// or lookup, even when reading throws.
			replaceReturn = false;
			exceptionPending = false;
		}
	}

	private boolean canResolveSocket(Object o) {
		// The class must match exactly, so subclasses of TCPConnection are rejected.
		if (o == null || !o.getClass().equals(TCPConnection.class)) {
			return false;
		}
		// The field is cached in a static volatile. A failed lookup leaves it null, so it is
		// retried on the next call.
		if (socketField == null) {
			try {
				socketField = ReflectionUtil.findField(TCPConnection.class,
						"socket");
			} catch (Throwable e) {
				ErrorReporter.handleError(e);
				return false;
			}
		}
		return socketField != null;
	}
}
