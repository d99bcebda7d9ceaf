// Stand-in for install4j (not served by any registry): fetches a text over HTTP,
// trying up to the given number of times; also carries the settings of a request that
// HttpRequestAction sends, and afterwards the connection with its status code.
package com.install4j.runtime.installer.helper.content;

import com.install4j.api.context.UserCanceledException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class TextRequestHandler {
    private final int attempts;
    private Map<String, List<String>> requestHeaders = Collections.emptyMap();
    private int connectTimeout;
    private int readTimeout;
    private boolean acceptAllCertificates;
    private URLConnection connection;

    public TextRequestHandler(int attempts) {
        this.attempts = attempts;
    }

    public Map<String, List<String>> getRequestHeaders() {
        return requestHeaders;
    }

    public void setRequestHeaders(Map<String, List<String>> requestHeaders) {
        this.requestHeaders = requestHeaders;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public boolean isAcceptAllCertificates() {
        return acceptAllCertificates;
    }

    public void setAcceptAllCertificates(boolean acceptAllCertificates) {
        this.acceptAllCertificates = acceptAllCertificates;
    }

    /**
     * The connection of the last request HttpRequestAction sent; null before.
     */
    public URLConnection getConnection() {
        return connection;
    }

    public void setConnection(URLConnection connection) {
        this.connection = connection;
    }

    public Response connect(String url) throws IOException, UserCanceledException {
        IOException failure = null;
        for (int i = 0; i < Math.max(1, attempts); i++) {
            try (InputStream in = new URL(url).openStream()) {
                return new Response(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                failure = e;
            }
        }
        throw failure;
    }

    public static class Response {
        private final String text;

        Response(String text) {
            this.text = text;
        }

        public String getTextResponse() {
            return text;
        }
    }
}
