package com.torrenex.agent.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;

import org.jetbrains.annotations.NotNull;

/**
 * Captures all data read from the input stream filtered by this class.
 * <p>
 * Data is captured in a direct buffer.
 * </p>
 * <p>
 * All read operations are executed first against the underlying stream and, if successfull, replicated into the capture
 * buffer.
 * </p>
 * <p>
 * Additionally, a checksum is calculated for the read data.
 * </p>
 * 
 */
public class CapturingInputStream extends FilterInputStream {
	private ByteBuffer buffer;
	private CRC32 checksum = new CRC32();

	/**
	 * Creates a new instance reading from the given input stream.
	 * 
	 * @param inputStream the input stream
	 */
	public CapturingInputStream(InputStream inputStream) {
		super(inputStream);
		// Starts at 32 KiB and doubles as needed; the capture grows until getCapturedBytes rewinds
		// it.
		buffer = ByteBuffer.allocateDirect(32768);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int read() throws IOException {
		int result = super.read();
		// Only bytes that were actually read are captured and checksummed; end of stream (-1) is
		// passed through unchanged.
		if (result > -1) {
			ensureCapacity(1);
			buffer.put((byte)result);
			checksum.update(result);
		}
		return result;
	}

	/**
	 * Ensures that the buffer has space for at least the given number of bytes.
	 * 
	 * @param required the number of bytes required
	 */
	private void ensureCapacity(int required) {
		if (buffer.remaining() < required) {
			int capacity = buffer.capacity() * 2;
			// Doubles until the unused space after the current position fits the request, for
			// example position 60000 with 10000 needed grows 32768 to 131072.
			while (capacity - buffer.position() < required) {
				capacity *= 2;
			}
			ByteBuffer newBuffer = ByteBuffer.allocateDirect(capacity);
			// Flips the old buffer so only the bytes written so far are copied into the new one.
			buffer.limit(buffer.position());
			buffer.position(0);
			newBuffer.put(buffer);
			buffer = newBuffer;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int read(@NotNull byte[] buf, int off, int len) throws IOException {
		int result = super.read(buf, off, len);
		if (result > 0) {
			ensureCapacity(result);
			buffer.put(buf, off, result);
			checksum.update(buf, off, result);
		}
		return result;
	}

	/**
	 * Returns a view of the captured bytes and rewinds the capture buffer, so that further reads are captured from its
	 * start again.
	 * 
	 * @return the bytes read
	 */
	public ByteBuffer getCapturedBytes() {
		ByteBuffer slice = this.buffer.duplicate();
		slice.limit(buffer.position());
		slice.position(0);
		// The returned view shares storage with the capture buffer, so later reads overwrite its
		// bytes.
		buffer.rewind();
		return slice;
	}

	/**
	 * Resets the checksum.
	 */
	public void resetChecksum() {
		checksum.reset();
	}

	/**
	 * Returns the checksum of the bytes read.
	 * 
	 * @return the checksum
	 */
	public int getChecksum() {
		// The CRC32 value fits in 32 bits; the cast keeps its bit pattern as a possibly negative
		// int.
		return (int)checksum.getValue();
	}
}
