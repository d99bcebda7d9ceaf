// Stand-in for install4j's HTTP request action (install4j is not served by any registry): sends
// one request with httpclient5 using the settings of the request handler.
package com.install4j.runtime.beans.actions.net;

import com.install4j.runtime.beans.KeyValuePair;
import com.install4j.runtime.installer.helper.content.TextRequestHandler;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.NoopHostnameVerifier;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactoryBuilder;
import org.apache.hc.client5.http.ssl.TrustAllStrategy;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.net.URIBuilder;
import org.apache.hc.core5.ssl.SSLContextBuilder;
import org.apache.hc.core5.util.Timeout;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HttpRequestAction {

    private HttpRequestAction() {
    }

    /**
     * With sendBody set the body text goes out with the content type. Otherwise the pairs are a
     * form: URL-encoded in the body of a POST, PUT or PATCH request, else in the query.
     */
    public static void performRequest(TextRequestHandler handler, String url, String method, List<KeyValuePair> pairs,
                                      boolean sendBody, String contentType, String body) throws Exception {
        List<NameValuePair> form = new ArrayList<>();
        for (KeyValuePair pair : pairs) {
            form.add(new BasicNameValuePair(pair.getKey(), pair.getValue()));
        }
        boolean formInQuery = !sendBody && !(method.equals("POST") || method.equals("PUT") || method.equals("PATCH"));
        URI uri = formInQuery && !form.isEmpty() ? new URIBuilder(url).addParameters(form).build() : new URI(url);
        HttpUriRequestBase request = new HttpUriRequestBase(method, uri);
        for (Map.Entry<String, List<String>> header : handler.getRequestHeaders().entrySet()) {
            for (String value : header.getValue()) {
                request.addHeader(header.getKey(), value);
            }
        }
        if (sendBody) {
            request.setEntity(new StringEntity(body == null ? "" : body, ContentType.create(contentType, StandardCharsets.UTF_8)));
        } else if (!formInQuery && !form.isEmpty()) {
            request.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
        }
        request.setConfig(RequestConfig.custom()
                .setConnectTimeout(Timeout.ofMilliseconds(handler.getConnectTimeout()))
                .setResponseTimeout(Timeout.ofMilliseconds(handler.getReadTimeout()))
                .build());

        PoolingHttpClientConnectionManagerBuilder connections = PoolingHttpClientConnectionManagerBuilder.create();
        if (handler.isAcceptAllCertificates()) {
            connections.setSSLSocketFactory(SSLConnectionSocketFactoryBuilder.create()
                    .setSslContext(SSLContextBuilder.create().loadTrustMaterial(TrustAllStrategy.INSTANCE).build())
                    .setHostnameVerifier(NoopHostnameVerifier.INSTANCE)
                    .build());
        }
        try (CloseableHttpClient client = HttpClients.custom().setConnectionManager(connections.build()).build()) {
            int status = client.execute(request, response -> response.getCode());
            handler.setConnection(new CompletedConnection(uri.toURL(), status));
        }
    }

    /**
     * The finished exchange, seen as a connection that answers its status code.
     */
    private static class CompletedConnection extends HttpURLConnection {
        CompletedConnection(URL url, int status) {
            super(url);
            responseCode = status;
            connected = true;
        }

        @Override
        public int getResponseCode() throws IOException {
            return responseCode;
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }

        @Override
        public void connect() {
        }
    }
}
