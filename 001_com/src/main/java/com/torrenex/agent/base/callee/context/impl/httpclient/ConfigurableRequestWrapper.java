/*
 * Wraps an HttpRequest so its headers can be changed without touching the original. The
 * constructor copies the original's headers into a private HeaderGroup, and every header method
 * overridden here reads or writes that copy. Entity and request config are delegated to the
 * wrapped request only when it implements HttpEntityContainer or Configurable.
 */
package com.torrenex.agent.base.callee.context.impl.httpclient;

import com.zendeno.annotation.ClassMarker;

import java.util.Iterator;

import org.apache.hc.client5.http.config.Configurable;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpEntityContainer;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.ProtocolException;
import org.apache.hc.core5.http.message.BasicHeader;
import org.apache.hc.core5.http.message.HeaderGroup;
import org.apache.hc.core5.http.message.HttpRequestWrapper;

@ClassMarker
public class ConfigurableRequestWrapper extends HttpRequestWrapper implements Configurable, ClassicHttpRequest {
    private final HttpRequest request;
    private final HeaderGroup headers;

    public ConfigurableRequestWrapper(final HttpRequest request) {
        super(request);
        this.request = request;
        // The copy is taken once, so header changes made through this wrapper stay in this group,
        // and later changes on the original are not reflected here.
        headers = new HeaderGroup();
        this.headers.setHeaders(request.getHeaders());
    }

    @Override
    public RequestConfig getConfig() {
        // Null when the wrapped request carries no config.
        return request instanceof Configurable ? ((Configurable)request).getConfig() : null;
    }


    @Override
    public HttpEntity getEntity() {
        return request instanceof HttpEntityContainer ? ((HttpEntityContainer)request).getEntity() : null;
    }

    @Override
    public void setEntity(final HttpEntity entity) {
        // For a request that is not an HttpEntityContainer, the entity is dropped without notice.
        if (request instanceof HttpEntityContainer) {
            ((HttpEntityContainer)request).setEntity(entity);
        }
    }

    @Override
    public void addHeader(final Header header) {
        headers.addHeader(header);
    }

    @Override
    public void addHeader(final String name, final Object value) {
        headers.addHeader(new BasicHeader(name, value));
    }

    @Override
    public void setHeader(final Header header) {
        headers.setHeader(header);
    }

    @Override
    public void setHeader(final String name, final Object value) {
        // Replaces only the first header with that name or appends one: with X: a, X: b,
        // setHeader("X", "c") gives X: c, X: b.
        headers.setHeader(new BasicHeader(name, value));
    }

    @Override
    public void setHeaders(final Header... headers) {
        // This replaces the whole copied header list with the given headers.
        this.headers.setHeaders(headers);
    }

    @Override
    public boolean removeHeader(final Header header) {
        return headers.removeHeader(header);
    }

    @Override
    public boolean removeHeaders(final String name) {
        // This removes every header with that name, and returns false when none existed.
        return headers.removeHeaders(name);
    }

    @Override
    public boolean containsHeader(final String name) {
        return headers.containsHeader(name);
    }

    @Override
    public int countHeaders(final String name) {
        return headers.countHeaders(name);
    }

    @Override
    public Header[] getHeaders(final String name) {
        return headers.getHeaders(name);
    }

    @Override
    public Header getHeader(final String name) throws ProtocolException {
        // This throws ProtocolException when the name occurs more than once, and returns null when
        // it is absent.
        return headers.getHeader(name);
    }

    @Override
    public Header getFirstHeader(final String name) {
        return headers.getFirstHeader(name);
    }

    @Override
    public Header getLastHeader(final String name) {
        return headers.getLastHeader(name);
    }

    @Override
    public Header[] getHeaders() {
        return headers.getHeaders();
    }

    @Override
    public Iterator<Header> headerIterator() {
        // This iterates the wrapper's copy, not the original's headers.
        return headers.headerIterator();
    }

    @Override
    public Iterator<Header> headerIterator(final String name) {
        return headers.headerIterator(name);
    }

}
