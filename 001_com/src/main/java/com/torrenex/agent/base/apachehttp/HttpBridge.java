/*
 * Abstracts an HTTP client's untyped requests and responses: reading status, URI and method, and
 * wrapping a request so a callback learns its outcome.
 */
package com.torrenex.agent.base.apachehttp;

import com.torrenex.agent.base.util.ResultCallback;

import java.net.URI;

public interface HttpBridge<T> {
	Object wrapRequest(Object request, ResultCallback<T> continuation, T state, boolean failSafe);

	int getStatusCode(Object response);

	URI getUri(Object request);

	String getRequestMethod(Object request);
}
