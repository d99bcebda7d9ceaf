package com.torrenex.agent.serialization;

/**
 * Version stamped on stored sample rows. Rows are written with the protocol's data layout, so the
 * reader checks it with ProtocolVersion.supports.
 */
public final class StorageFormat {

	public static final int CURRENT_VERSION = ProtocolVersion.values().length;

	private StorageFormat() {
	}
}
