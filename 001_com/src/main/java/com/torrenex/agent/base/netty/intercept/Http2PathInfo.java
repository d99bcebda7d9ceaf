/*
 * Resolves header values and the method for one bound HTTP/2 headers object, asking the accessor
 * anew on every call without caching.
 */
package com.torrenex.agent.base.netty.intercept;

class Http2PathInfo extends AbstractPathInfo {

	private Http2Accessor adapter;

	public void bind(Http2Accessor adapter, Object m, String path) {
		init(m, path);
		this.adapter = adapter;
	}

	public String resolve(String name) {
		resultBuffer[0] = name;
		CharSequence result = adapter.getHeader(message, resultBuffer);
		// A missing header stays null; any other CharSequence is returned as a String.
		if (result == null) {
			return null;
		}
		return result.toString();
	}

	public String getGroup() {
		if (method == null) {
			return adapter.getMethod(message);
		} else {
			return method;
		}
	}
}
