/*
 * Wraps a response so the body written through it goes into an in-memory buffer, not to the
 * client, while status, headers and content type still reach the wrapped response. Callers run the
 * downstream chain with it and then read the captured body through getContentBytes or
 * getContentString. As in the servlet API, a response may use either the stream or the writer,
 * whichever is asked for first.
 */
package com.torrenex.web.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class CapturingResponse extends HttpServletResponseWrapper {

    public CapturingResponse(HttpServletResponse response) {
        super(response);
    }

    private enum OutputMode {
        STREAM, WRITER
    }

    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    /**
     * The writer encodes in UTF-8, as getContentString decodes, and buffers internally, so its
     * text appears in the buffer only after a flush.
     */
    private PrintWriter writer = new PrintWriter(new OutputStreamWriter(buffer, StandardCharsets.UTF_8));
    private ServletOutputStream outputStream = new BufferStream(buffer);
    /**
     * Null until getOutputStream or getWriter is first called, then fixed for the life of this
     * response.
     */
    private OutputMode outputMode = null;

    public boolean isTextContent() {
        return getContentType().startsWith("text/");
    }

    public byte[] getContentBytes() {
        // Flushing pushes text still held inside the writer into the buffer; without it, writer
        // output would be missing or cut short.
        writer.flush();
        return buffer.toByteArray();
    }

    public String getContentString() {
        return new String(getContentBytes(), StandardCharsets.UTF_8);
    }

    @Override public ServletOutputStream getOutputStream() throws IOException {
        if (outputMode == null) {
            outputMode = OutputMode.STREAM;
        }
        // Once the stream has been handed out, getWriter throws here, and the other way round;
        // repeated calls of the same kind return the same object.
        if (outputMode != OutputMode.STREAM) {
            throw new IllegalStateException();
        }
        return outputStream;
    }

    @Override public PrintWriter getWriter() throws IOException {
        if (outputMode == null) {
            outputMode = OutputMode.WRITER;
        }
        if (outputMode != OutputMode.WRITER) {
            throw new IllegalStateException();
        }
        return writer;
    }

    /**
     * Copies every written byte into the shared buffer; it never blocks, so isReady is always true
     * and a write listener is ignored.
     */
    private static class BufferStream extends ServletOutputStream {

        private ByteArrayOutputStream buffer;

        private BufferStream(ByteArrayOutputStream buffer) {
            this.buffer = buffer;
        }

        @Override public void write(int i) throws IOException {
            buffer.write(i);
        }

        @Override public boolean isReady() {
            return true;
        }

        @Override public void setWriteListener(WriteListener writeListener) {
        }

        @Override public void close() throws IOException {
            super.close();
        }
    }
}
