/*
 * Servlet 3.1 variant of the injecting stream that forwards isReady and setWriteListener to the
 * wrapped stream. If the wrapped stream throws, it reports ready and drops the listener, as the
 * base class does.
 */
package com.torrenex.agent.servers.servlet;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

public class InjectingOutputStream31 extends InjectingOutputStream {
    public InjectingOutputStream31(ServletOutputStream outputStream, String charset, String contextPath) {
        super(outputStream, charset, contextPath);
    }

    @Override
    public boolean isReady() {
        try {
            return outputStream.isReady();
        } catch (Throwable e) {
            return true;
        }
    }

    @Override
    public void setWriteListener(WriteListener writeListener) {
        try {
            outputStream.setWriteListener(writeListener);
        } catch (Throwable e) {
            // ignore
        }
    }
}
