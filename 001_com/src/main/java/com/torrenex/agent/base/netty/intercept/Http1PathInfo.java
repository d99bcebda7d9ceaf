/*
 * Resolves header values and the method for one bound HTTP/1 message through its accessor, looking
 * up the header object lazily.
 */
package com.torrenex.agent.base.netty.intercept;

class Http1PathInfo extends AbstractPathInfo {

	/**
	 * The sentinel tells "not yet looked up" apart from a header object that turned out to be
	 * null.
	 */
	private static final Object unsetMarker = new Object();
	private Object headerHandle;
	private Http1Accessor adapter;

	public void bind(Http1Accessor adapter, Object m, Object extra, String path) {
		init(m, path);
		this.adapter = adapter;
		// A null extra defers the header-object lookup to the first resolve call.
		if (extra == null) {
			headerHandle = unsetMarker;
		} else {
			headerHandle = extra;
		}
	}

	public String resolve(String name) {
		// the header object is looked up lazily on first use
		if (headerHandle == unsetMarker) {
			headerHandle = adapter.getHeaderObject(message);
		}
		if (headerHandle == null) {
			return null;
		}
		// The header name travels in slot 0 of the inherited buffer, which getHeader reads.
		resultBuffer[0] = name;
		return adapter.getHeader(headerHandle, resultBuffer);
	}

	public String getGroup() {
		// If no method was stored at bind time, the accessor reads it from the message.
		if (method == null) {
			return adapter.getMethod(message);
		} else {
			return method;
		}
	}
}
