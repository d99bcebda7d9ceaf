package sun.rmi.transport;

import com.torrenex.agent.base.AgentBootstrap;
import com.torrenex.agent.base.AgentBridge;
import com.torrenex.agent.base.flags.MetricId;
import com.torrenex.agent.base.cassandra.RmiInterceptor;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PushbackInputStream;

/**
 * Connection output stream that can replace a written integer with a marker
 * value for RMI tracking.
 */
public class TorrenexConnectionOutputStream extends ConnectionOutputStream {
	private int replaceCountdown = 0;
	private final RmiInterceptor config;
	private Connection connection;
	private final int replacementValue;

	public TorrenexConnectionOutputStream(RmiInterceptor config,
			Connection conn, boolean resultStream, int replacementValue)
			throws IOException {
		super(conn, resultStream);
		this.config = config;
		this.connection = conn;
		this.replacementValue = replacementValue;
	}

	/**
	 * A tracking request arms a two-step countdown: the int written in the same call is kept and
	 * the next int is replaced by the marker.
	 */
	@Override
	public void writeInt(int value) throws IOException {
		if (config.takeRemoteTracking()) {
			replaceCountdown = 2;
		}
		if (replaceCountdown == 1) {
			value = replacementValue;
		}
		if (replaceCountdown > 0) {
			replaceCountdown--;
		}
		super.writeInt(value);
	}

	/**
	 * Flushes the call, and if the remote side answers with the tracking
	 * handshake, replies with the session token and the metric of the
	 * current call site. Returns the id of that metric, or 0.
	 */
	public int writeAndEnterCallSite(AgentBridge bridge) throws IOException {
		int result = 0;
		this.flush();
		this.connection.getOutputStream().flush();

		PushbackInputStream inputStream = (PushbackInputStream) this.connection
				.getInputStream();

		// One byte is peeked; anything other than the handshake byte is pushed back so the normal
		// return stream stays intact.
		int b = inputStream.read();
		if (b == TorrenexConnectionInputStream.RETURN_REPLACEMENT) {
			DataInputStream stream = new DataInputStream(inputStream);
			// The version sent is the smaller of the peer's version and our own.
			int version = Math.min(stream.readShort(),
					TorrenexConnectionInputStream.PROTOCOL_VERSION);
			stream.readLong();
			stream.readInt();

			this.writeShort(version);
			this.writeInt(0);
			this.writeLong(AgentBootstrap.sessionToken);

			MetricId metric = bridge.getTracker(
					"sun/rmi/server/UnicastRef", "invoke", false);

			if (metric == null) {
				this.writeInt(0);
				this.writeLong(0);
			} else {
				result = metric.getProbeIndex();
				this.writeInt(result);
				this.writeLong(metric.getTimestamp());
			}

			this.flush();
		} else if (b != -1) {
			inputStream.unread(b);
		}

		return result;
	}
}
