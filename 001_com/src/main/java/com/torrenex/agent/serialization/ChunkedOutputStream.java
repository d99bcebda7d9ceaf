package com.torrenex.agent.serialization;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;

import org.jetbrains.annotations.NotNull;

/**
 * Buffers writes and sends them as checksummed chunks of up to 16384 bytes. Larger writes go out
 * as a single chunk of their own.
 */
public class ChunkedOutputStream extends OutputStream {

	public static final int MAGIC = 0xBCC0FF63;
	
	private DataOutputStream out;

	private CRC32 crc = new CRC32();

	protected byte buffer[] = new byte[16384];
	
	protected int count;
	
	public ChunkedOutputStream(DataOutputStream out) {
		super();
		this.out = out;
	}
	
	private void flushBuffer() throws IOException {
		if (count > 0) {
			writeChunk(buffer, 0, count);
			count = 0;
		}
	}

	@Override
	public synchronized void write(int b) throws IOException {
		if (count >= buffer.length) {
			flushBuffer();
		}
		buffer[count++] = (byte) b;
	}
	
	@Override
	public synchronized void write(@NotNull final byte[] data, final int off, final int len) throws IOException {
		if (len >= buffer.length) {
			// flush buffered data, then write the large block as its own chunk
			flushBuffer();
			writeChunk(data, off, len);
			return;
		}
		// Flush first when the data does not fit in the remaining space, so a small write is never
		// split across two chunks.
		if (len > buffer.length - count) {
			flushBuffer();
		}
		System.arraycopy(data, off, buffer, count, len);
		count += len;
	}

	/**
	 * writes one chunk: magic, length (twice), CRC32 of the data and the data.
	 * must be called while holding this stream's lock so the buffer is not in
	 * use.
	 */
	private void writeChunk(final byte[] data, final int offset, final int length) throws IOException {
		crc.reset();
		crc.update(data, offset, length);
		// The length is written twice so a reader can detect a corrupted header. The CRC32 value
		// is written as a long.
		out.writeInt(MAGIC);
		out.writeInt(length);
		out.writeInt(length);
		out.writeLong(crc.getValue());
		out.write(data, offset, length);
		out.flush();
	}

	@Override
	public synchronized void flush() throws IOException {
		flushBuffer();
		out.flush();
	}
}
