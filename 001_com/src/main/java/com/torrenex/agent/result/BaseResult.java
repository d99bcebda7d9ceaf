/*
 * Supplies the default behaviour that result messages inherit: empty read, write, prepare and
 * finish hooks and a protocol V1 requirement. Subclasses override only the hooks they need. One
 * static dump directory is shared by all results.
 */
package com.torrenex.agent.result;

import com.torrenex.agent.serialization.ProtocolContext;
import com.torrenex.agent.serialization.ProtocolMessage;
import com.torrenex.agent.serialization.ProtocolVersion;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Base class for all results.
 * 
 */
public class BaseResult implements ProtocolMessage {

	protected static File dumpDirectory;

	public static void setDumpDirectory(File dumpDirectory) {
		BaseResult.dumpDirectory = dumpDirectory;
	}

	/**
	 * Holds the wall-clock millis at construction until setTimestamp replaces it.
	 */
	private long timestamp = System.currentTimeMillis();

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void read(ProtocolContext context, DataInputStream in) throws IOException {
		// NOOP
	}

	public void write(ProtocolContext context, DataOutputStream out) throws IOException {
		// NOOP
	}
	@Override
	public ProtocolVersion getProtocolRequirement()
	{
		return ProtocolVersion.V1;
	}

    public void prepare(ProtocolContext context) {
		// NOOP
	}

	public void finish(ProtocolContext context) {
		// NOOP
	}

}
