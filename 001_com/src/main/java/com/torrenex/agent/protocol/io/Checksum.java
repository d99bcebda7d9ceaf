package com.torrenex.agent.protocol.io;

/**
 * A 64-bit checksum (FNV-1a) of the bytes passed to update, for files that store it as a long.
 */
public class Checksum implements java.util.zip.Checksum {
	private static final long OFFSET_BASIS = 0xcbf29ce484222325L;
	private static final long PRIME = 0x100000001b3L;

	private long value = OFFSET_BASIS;

	@Override
	public void update(int b) {
		value = (value ^ (b & 0xff)) * PRIME;
	}

	@Override
	public void update(byte[] b, int off, int len) {
		for (int i = off; i < off + len; i++) {
			update(b[i]);
		}
	}

	@Override
	public long getValue() {
		return value;
	}

	@Override
	public void reset() {
		value = OFFSET_BASIS;
	}
}
