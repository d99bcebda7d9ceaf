package com.torrenex.agent.servers.servlet;

import com.torrenex.agent.util.LogFacade;
import com.torrenex.agent.base.util.log.LogCategory2;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

class InjectingResponseWrapper extends HttpServletResponseWrapper {
    private final String contextPath;
    private boolean encoded = false;
    private boolean statusOk = true;
    private boolean lengthFixed = false;
    private ServletOutputStream bodyStream;
    private PrintWriter bodyWriter;

    /**
     * Wraps the given response.
     */
    InjectingResponseWrapper(HttpServletResponse response, String contextPath) {
        super(response);
        this.contextPath = contextPath;
    }

    @Override public void setHeader(String name, String value) {
        super.setHeader(name, value);
        checkEncoding(name, value);
    }

    @Override public void addHeader(String name, String value) {
        super.addHeader(name, value);
        checkEncoding(name, value);
    }

    /**
     * Once a compressed encoding or a content length is set, injected plain text would corrupt the
     * body or overrun the length, so scanning stops. Changes made after commit are ignored.
     */
    private void checkEncoding(String name, String value) {
        if (!isCommitted() && name.equalsIgnoreCase("Content-Encoding") && !value.equalsIgnoreCase("identity")) {
            encoded = true;
            abortFilters();
        }
        if (!isCommitted() && name.equalsIgnoreCase("Content-Length")) {
            lengthFixed = true;
            abortFilters();
        }
    }

    @Override public void setContentLength(int len) {
        super.setContentLength(len);
        checkEncoding("Content-Length", String.valueOf(len));
    }

    @Override public void setContentLengthLong(long len) {
        super.setContentLengthLong(len);
        checkEncoding("Content-Length", String.valueOf(len));
    }

    private void abortFilters() {
        if (bodyStream instanceof InjectingOutputStream) {
            ((InjectingOutputStream) bodyStream).abortSearch();
        }
        if (bodyWriter instanceof InjectingPrintWriter) {
            ((InjectingPrintWriter) bodyWriter).abortSearch();
        }
    }

    /**
     * Any status other than 200 set before the body is opened disables injection. setStatus(200)
     * does not reset a previous non-200.
     */
    @Override public void setStatus(int status) {
        if (status != 200)
            statusOk = false;
        super.setStatus(status);
    }

    @Override public void setStatus(int status, String message) {
        if (status != 200)
            statusOk = false;
        super.setStatus(status, message);
    }

    @Override public void sendError(int status) throws IOException {
        statusOk = false;
        super.sendError(status);
    }

    @Override public void sendError(int status, String message) throws IOException {
        statusOk = false;
        super.sendError(status, message);
    }

    /**
     * Only the byte stream depends on the charset, because the writer works on characters.
     */
    @Override public void setCharacterEncoding(String charset) {
        super.setCharacterEncoding(charset);
        if (!isCommitted())
            applyCharset(charset);
    }

    private void applyCharset(String charset) {
        if (bodyStream instanceof InjectingOutputStream) {
            InjectingOutputStream s = (InjectingOutputStream) bodyStream;
            if (!isSupportedCharset(charset)) {
                s.abortSearch();
            } else {
                s.setCharset(charset);
            }
        }
    }

    @Override public void setContentType(String type) {
        super.setContentType(type);
        if (!isCommitted()) {
            // A null type counts as HTML, so injection stays possible until a real type is set.
            if (!isHtmlType(type)) {
                abortFilters();
            } else {
                applyCharset(getCharacterEncoding());
            }
        }

    }

    /**
     * Supply a replacement OutputStream that will search for the HEAD close tag and add the injected script to the output after the HEAD
     * close tag.
     * 
     * @return An OutputStream. It may be our own replacement stream or the stream assigned as part of the servlet initialization.
     */
    @Override public ServletOutputStream getOutputStream() throws IOException {

        // The decision is made once, on first access, from the headers known at that time. Later
        // changes can only abort the search.
        if (bodyStream == null) {
            ServletOutputStream output = super.getOutputStream();

            // can only handle uncompressed, successful HTML pages with a supported encoding
            if (encoded || lengthFixed || !statusOk || !isHtmlType(getContentType()) || !isSupportedCharset(getCharacterEncoding()))

            {
                // we don't support these, so just pass them trough
                bodyStream = output;
            } else {
                try {

                    bodyStream = InjectingOutputStream.create(output, getCharacterEncoding(), contextPath);

                } catch (Throwable t) {
                    LogFacade.log(LogCategory2.COMMON, 0, true, t);

                    // fall back to UTF-8 and disable the injection
                    bodyStream = InjectingOutputStream.create(output, "UTF-8", contextPath);
                    ((InjectingOutputStream) bodyStream).abortSearch();
                }
            }
        }

        return bodyStream;
    }

    /**
     * The writer skips the charset check, because scanning happens on characters before encoding.
     */
    @Override public PrintWriter getWriter() throws IOException {
        if (bodyWriter == null) {
            PrintWriter wrapped = super.getWriter();

            // can only handle uncompressed, successful HTML pages
            if (encoded || lengthFixed || !statusOk || !isHtmlType(getContentType())) {
                // we don't support these, so just pass them trough
                bodyWriter = wrapped;
            } else {
                bodyWriter = new InjectingPrintWriter(wrapped, contextPath);
            }
        }

        return bodyWriter;
    }

    private boolean isHtmlType(String type) {
        return type == null || type.startsWith("text/html") || type.startsWith("application/xhtml+xml");
    }

    private boolean isSupportedCharset(final String charset) {
        if (charset == null)
            return true; // null = default = common

        try {
            String name = Charset.forName(charset).name();
            // Canonical names are compared. Every accepted charset encodes ASCII as single bytes
            // below 128, which the byte scanner relies on.
            return name.equals("UTF-8") || name.equals("US-ASCII") || name.startsWith("windows-125") || name.startsWith("ISO-8859");
        } catch (Throwable t) {
            return false; // don't know this charset
        }
    }
}
