package com.torrenex.agent.servers.servlet;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Injection handler for byte output that is used for end user experience test probes. It scans the initial output for the HEAD tag and
 * then passes the content to the underlying stream without modifications.
 */
public class InjectionHandler extends InjectionBase {
    private final OutputStream output;
    private Charset charset;

    public InjectionHandler(OutputStream output, Charset charset, String contextPath) {
        super(contextPath);
        this.output = output;
        this.charset = charset;
    }

    public void setCharset(Charset charset) {
        this.charset = charset;
    }

    /**
     * Only ASCII bytes are fed to the scanner, and multibyte bytes are passed through unscanned.
     * This holds for the ASCII-compatible charsets the wrapper admits.
     */
    public boolean processByte(int value) throws IOException {
        // A true return means the byte and the script were already written, so the caller must not
        // write it again.
        if (canInject()) {

            if (value <= 127) {
                int feed = scanner.feed((char) value);
                if (feed == -1) {
                    done = true;
                } else if (feed == 1) {
                    done = true;
                    output.write(value);
                    writeScript();
                    return true;
                }
                return false;
            }

        }
        return false;
    }



    public boolean processBytes(byte[] data, int off, int len) throws IOException {
        if (!canInject())
            return false;

        for (int i = 0; i < len; i++) {
            byte b = data[off + i];
            // Negative bytes are non-ASCII, so they are skipped by the scanner but still written
            // with the rest of the chunk.
            if (b >= 0) {
                int feed = scanner.feed((char) b);
                if (feed == -1) {
                    done = true;
                    return false;
                } else if (feed == 1) {
                    done = true;
                    // i + 1 includes the closing '>' of the head tag. For example, with off=0,
                    // len=10 and '>' at i=5, it writes 6 bytes, then the script, then 4 bytes.
                    output.write(data, off, i + 1); // write part before head tag close
                    writeScript(); // write script after head tag
                    if (len > i + 1) {
                        output.write(data, off + i + 1, len - (i + 1)); // write part after head tag
                    }
                    return true;
                }
            }
        }
        return false;
    }

    private void writeScript() throws IOException {
        output.write(buildScriptTags().getBytes(charset));
    }
}
