/*
 * Sets one header on an Apache HttpClient 5 request by returning a wrapper that holds its own
 * header copy, leaving the original unchanged. Requests that support cancellation get a wrapper
 * that forwards cancellation.
 */
package com.torrenex.agent.base.callee.context.impl.httpclient;

import com.zendeno.annotation.ClassMarker;
import com.torrenex.agent.base.apachehttp.RequestWrapperFactory;

import org.apache.hc.core5.concurrent.CancellableDependency;
import org.apache.hc.core5.http.HttpRequest;

@ClassMarker
public class ApacheRequestWrapper implements RequestWrapperFactory {

    @Override
    public Object wrap(Object request, String name, String value) {
        // Any throwable is swallowed and the original request is returned, so the header is simply
        // not added.
        try {
            return wrapRequest(request, name, value);
        } catch (Throwable t) {
            // ignore
        }
        return request;
    }

    private static Object wrapRequest(Object r, String name, String value) {
        // A non-HttpRequest is handed back unchanged.
        if (!(r instanceof HttpRequest)) {
            return r;
        }
        final HttpRequest original = (HttpRequest) r;
        final ConfigurableRequestWrapper wrapper;
        // CancellableDependency requests need the subclass so cancel and setDependency still reach
        // the original.
        if (original instanceof CancellableDependency) {
            wrapper = new CancellableRequestWrapper(original);
        } else {
            wrapper = new ConfigurableRequestWrapper(original);
        }
        // This replaces the first header of that name copied from the original, or appends one if
        // there is none.
        wrapper.setHeader(name, value);
        return wrapper;
    }

}
