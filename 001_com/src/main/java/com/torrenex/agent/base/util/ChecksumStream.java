package com.torrenex.agent.base.util;

import com.torrenex.agent.protocol.io.Checksum;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes the bytes written on to the wrapped stream and sums them up in a checksum. Built on a
 * checksum alone, it only sums the bytes up.
 */
public class ChecksumStream extends FilterOutputStream {
	private final Checksum checksum;

	public ChecksumStream(OutputStream out) {
		super(out);
		checksum = new Checksum();
	}

	public ChecksumStream(Checksum checksum) {
		super(new OutputStream() {
			@Override
			public void write(int b) {
			}
		});
		this.checksum = checksum;
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
		checksum.update(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
		checksum.update(b, off, len);
	}

	/**
	 * The checksum of all bytes written so far.
	 */
	public long getChecksum() {
		return checksum.getValue();
	}
}
