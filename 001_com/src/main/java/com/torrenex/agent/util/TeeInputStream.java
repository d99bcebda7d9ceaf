/*
 * Passes reads from a wrapped stream through unchanged while writing each byte read to a second
 * output stream, so it receives an exact copy of what the caller consumed; end of stream and empty
 * reads write nothing.
 */
package com.torrenex.agent.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

public class TeeInputStream extends FilterInputStream {
	private final OutputStream tee;

	public TeeInputStream(InputStream in, OutputStream tee) {
		super(in);
		this.tee = tee;
	}

    @Override
    public int read() throws IOException {
        int c = super.read();
        if (c != -1) {
        	tee.write(c);
        }
        return c;
    }

    @Override
    public int read(@NotNull byte[] b) throws IOException {
        // Calls in.read rather than super.read, since FilterInputStream.read(byte[]) calls
        // read(byte[],int,int) and the bytes would be copied twice.
        int n = in.read(b);
        if (n > 0) {
        	tee.write(b, 0, n);
        }
        return n;
    }
    
    @Override
    public int read(@NotNull byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n > 0) {
        	tee.write(b, off, n);
        }
        return n;
    }
}
