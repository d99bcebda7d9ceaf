package com.torrenex.agent.request;

import com.torrenex.agent.serialization.ProtocolContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Asks for the transaction data collected since the given time.
 */
public class SnapshotRequest extends ConfigRef {

	private long timestamp;

	public SnapshotRequest() {
	}

	public SnapshotRequest(long timestamp) {
		this.timestamp = timestamp;
	}

	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public void write(ProtocolContext context, DataOutputStream out) throws IOException {
		out.writeLong(timestamp);
	}

	@Override
	public void read(ProtocolContext context, DataInputStream in) throws IOException {
		timestamp = in.readLong();
	}
}
