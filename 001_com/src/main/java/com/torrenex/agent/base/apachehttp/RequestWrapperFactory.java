/*
 * Wraps a request target, given its URI and host name, and returns the wrapper untyped.
 */
package com.torrenex.agent.base.apachehttp;

public interface RequestWrapperFactory {
	Object wrap(Object requestTarget, String uri, String hostname);
}
