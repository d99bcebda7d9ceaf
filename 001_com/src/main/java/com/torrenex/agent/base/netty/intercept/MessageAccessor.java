package com.torrenex.agent.base.netty.intercept;

import com.torrenex.agent.base.api.probe.ProbeDescriptor;

import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.Nullable;

/**
 * The base contract for HTTP/1 and HTTP/2 accessors. PathResolver lets an accessor hand descriptor
 * creation to a protocol-specific factory.
 */
public interface MessageAccessor {

	public interface PathResolver {
		ProbeDescriptor createFromHttp1(Http1Accessor accessor, Object msg, Object headers, String transferEncoding);

		ProbeDescriptor createFromHttp2(Http2Accessor accessor, Object headers, String method);
	}

	/**
	 * Creates the path info for a given HTTP request.
	 */
	ProbeDescriptor getRequestObject(PathResolver infoFactory, Object msg, Object headers, String transferEncoding);

	@Nullable
	Object getHeaderObject(Object message);

	/**
	 * Callers put the header name in resultBuffer[0]; the HTTP/2 path passes the headers object
	 * itself as headerObject.
	 */
	@Nullable
	String getHeader(Object headerObject, Object[] resultBuffer);

	@Nullable
	AtomicReference getAttributeHttp1(Object msg);

}
