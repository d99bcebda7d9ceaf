/*
 * Extends the header-copying wrapper for requests that are also CancellableDependency, forwarding
 * setDependency, isCancelled and cancel to the original request so cancelling through the wrapper
 * acts on it.
 */
package com.torrenex.agent.base.callee.context.impl.httpclient;

import com.zendeno.annotation.ClassMarker;

import org.apache.hc.core5.concurrent.Cancellable;
import org.apache.hc.core5.concurrent.CancellableDependency;
import org.apache.hc.core5.http.HttpRequest;

@ClassMarker
public class CancellableRequestWrapper extends ConfigurableRequestWrapper implements CancellableDependency {
    private final CancellableDependency dependency;

    public CancellableRequestWrapper(final HttpRequest request) {
        super(request);
        // The cast succeeds only for requests implementing CancellableDependency, which
        // ApacheRequestWrapper checks before it builds this class.
        this.dependency = (CancellableDependency) request;
    }

    @Override
    public void setDependency(final Cancellable dependency) {
        this.dependency.setDependency(dependency);
    }

    @Override
    public boolean isCancelled() {
        return this.dependency.isCancelled();
    }

    @Override
    public boolean cancel() {
        return this.dependency.cancel();
    }

}
