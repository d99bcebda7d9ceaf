package com.torrenex.agent.serialization;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * Reads the chunks that ChunkedOutputStream writes: magic, length twice, CRC32 as a long, then the
 * data. A wrong magic, lengths that differ or a checksum that does not match fail the read.
 */
public class ChunkedInputStream extends InputStream {

	private final DataInputStream in;

	private final CRC32 crc = new CRC32();

	private byte[] buffer = new byte[16384];

	private int count;

	private int pos;

	public ChunkedInputStream(DataInputStream in) {
		this.in = in;
	}

	/**
	 * Returns false at the end of the stream before a chunk header.
	 */
	private boolean readChunk() throws IOException {
		int magic;
		try {
			magic = in.readInt();
		} catch (java.io.EOFException e) {
			return false;
		}
		if (magic != ChunkedOutputStream.MAGIC) {
			throw new IOException("wrong chunk magic " + Integer.toHexString(magic));
		}
		int length = in.readInt();
		int check = in.readInt();
		if (length != check || length < 0) {
			throw new IOException("corrupt chunk length " + length + ", " + check);
		}
		long expected = in.readLong();
		if (buffer.length < length) {
			buffer = new byte[length];
		}
		in.readFully(buffer, 0, length);
		crc.reset();
		crc.update(buffer, 0, length);
		if (crc.getValue() != expected) {
			throw new IOException("chunk checksum mismatch");
		}
		count = length;
		pos = 0;
		return true;
	}

	@Override
	public synchronized int read() throws IOException {
		while (pos >= count) {
			if (!readChunk()) {
				return -1;
			}
		}
		return buffer[pos++] & 0xff;
	}

	@Override
	public synchronized int read(byte[] data, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		while (pos >= count) {
			if (!readChunk()) {
				return -1;
			}
		}
		int n = Math.min(len, count - pos);
		System.arraycopy(buffer, pos, data, off, n);
		pos += n;
		return n;
	}

	@Override
	public synchronized int available() {
		return count - pos;
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
