/*
 * Reads HTTP/1 messages passed as plain Objects: the path, the method, the status, and whether a
 * message is a request, a response or the last content chunk.
 */
package com.torrenex.agent.base.netty.intercept;

import org.jetbrains.annotations.Nullable;

public interface Http1Accessor extends MessageAccessor {

	@Nullable
	String getPath(Object message);

	String getMethod(Object message);

	boolean isRequest(Object message);

	boolean isLastHttpContent(Object message);

	boolean isHttpResponse(Object msg);

	int getStatusCode(Object msg);
}
