/*
 * Servlet output stream that passes each write to an InjectionHandler. The handler either takes
 * the bytes itself, writing them with the script inserted, or leaves them to go unchanged to the
 * wrapped stream. The static create method probes once for WriteListener to choose between this
 * class and the servlet 3.1 subclass, and uses this class if the subclass cannot be built.
 * abortSearch and setCharset let the response wrapper stop the scan, or change the encoding used
 * for the script, after the stream exists.
 */
package com.torrenex.agent.servers.servlet;

import com.torrenex.agent.AgentConstants;
import com.torrenex.agent.util.LogFacade;
import com.torrenex.agent.base.util.log.LogCategory2;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.charset.Charset;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

import org.jetbrains.annotations.NotNull;

/**
 * Output stream used by Torrenex to add client-side probes to HTML output.
 */
public class InjectingOutputStream extends ServletOutputStream {

    protected ServletOutputStream outputStream;
    private InjectionHandler injectionHandler;

    /**
     * Set once the probe has run, whether or not the 3.1 class was found; constructor31 stays null
     * when the probe failed.
     */
    private static boolean checked31 = false;
    private static volatile Constructor<?> constructor31;

    public static InjectingOutputStream create(ServletOutputStream outputStream, String charset, String contextPath) {
        if (!checked31) {
            try {
                Class.forName("javax.servlet.WriteListener");
                constructor31 =
                    Class.forName("com.torrenex.agent.servers.servlet.InjectingOutputStream31").getConstructor(
                        ServletOutputStream.class,
                        String.class,
                        String.class);
                LogFacade.log(LogCategory2.PROBES, 1, true, (Object) "using servlet 3.1 api for end user experience injection");
            } catch (Throwable t) {
                LogFacade.log(LogCategory2.PROBES, 1, true, (Object) "using servlet 3.0 api for end user experience injection");
            }
            checked31 = true;
        }
        // Read into a local so the null check and the call use the same value of the volatile
        // field.
        Constructor<?> c = constructor31;
        if (c != null) {
            try {
                return (InjectingOutputStream) c.newInstance(outputStream, charset, contextPath);
            } catch (Throwable t) {
                AgentConstants.logError(t);
            }
        }
        // Reached when the 3.1 API is absent or the reflective construction threw; the result is a
        // stream without non-blocking support.
        return new InjectingOutputStream(outputStream, charset, contextPath);
    }

    protected InjectingOutputStream(ServletOutputStream servletOutputStream, String charset, String contextPath) {
        outputStream = servletOutputStream;
        injectionHandler = new InjectionHandler(servletOutputStream, Charset.forName(charset), contextPath);
    }

    @Override public void write(@NotNull byte[] b, int off, int len) throws IOException {
        // processBytes returns true only when it has itself written the whole chunk with the
        // script inserted; otherwise the chunk goes out unchanged.
        if (!injectionHandler.processBytes(b, off, len))
            outputStream.write(b, off, len);
    }

    @Override public void write(int b) throws IOException {
        if (!injectionHandler.processByte(b))
            outputStream.write(b);
    }

    public void abortSearch() {
        injectionHandler.setDone(true);
    }

    public void setCharset(String charset) {
        // An unknown or illegal charset name makes Charset.forName throw, and the handler then
        // keeps its previous charset.
        try {
            injectionHandler.setCharset(Charset.forName(charset));
        } catch (Throwable e) {
            // ignore -> keep the current charset
        }
    }

    @Override public void flush() throws IOException {
        outputStream.flush();
    }

    @Override public void close() throws IOException {
        outputStream.close();
    }

    @Override public boolean isReady() {
        return true;
    }

    /**
     * Without the 3.1 API there is no non-blocking mode, so a write listener is ignored.
     */
    @Override public void setWriteListener(WriteListener writeListener) {
    }
}
