package com.torrenex.agent.servers.servlet;

import java.io.PrintWriter;

import org.jetbrains.annotations.NotNull;

/**
 * Writer that is used for end user experience test probes.
 */
public class InjectingPrintWriter extends PrintWriter {
    private final PrintWriter wrapped;

    private WriterInjectionHandler handler;

    /**
     * Creates a writer that injects the tracker script into the wrapped writer.
     * 
     * @param wrapped
     *            The wrapped writer.
     * @param contextPath
     *            The context path.
     */
    public InjectingPrintWriter(PrintWriter wrapped, String contextPath) {
        // Writes are overridden to go through the handler. Other PrintWriter methods route to
        // these write overloads via super.
        super(wrapped);
        this.wrapped = wrapped;
        this.handler = new WriterInjectionHandler(wrapped, contextPath);
    }

    @Override public void write(int c) {
        if (!handler.processChar(c))
            wrapped.write(c);
    }

    @Override public void write(@NotNull char[] chars, int off, int len) {
        if (!handler.processChars(chars, off, len))
            wrapped.write(chars, off, len);
    }

    @Override public void write(@NotNull String str, int off, int len) {
        if (!handler.processString(str, off, len))
            wrapped.write(str, off, len);
    }

    public void abortSearch() {
        handler.setDone(true);
    }
}
