/*
 * Wraps one HTTP message and its raw request path as a probe descriptor. The name is the part
 * before the first '?' and the category is the query after it, both split lazily on first access;
 * init clears the cached parts so one instance can be rebound to each message.
 */
package com.torrenex.agent.base.netty.intercept;

import com.torrenex.agent.base.api.probe.ProbeDescriptor;

abstract class AbstractPathInfo implements ProbeDescriptor {
	protected Object message;
	private String rawPath;
	private String pathPart;
	private String queryPart;
	protected String method;

	protected final Object resultBuffer[] = new Object[1];

	protected void init(Object message, String rawPath) {
		this.message = message;
		this.rawPath = rawPath;
		this.pathPart = null;
		this.queryPart = null;
		this.method = null;
	}

	/**
	 * Runs its split only once per binding, since a non-null pathPart marks it done. Example:
	 * "/a/b?x=1" gives "/a/b" and "x=1", while a path with no '?' keeps a null query.
	 */
	private void parsePath() {
		if (pathPart == null && rawPath != null) {
			int iq = rawPath.indexOf('?');
			if (iq == -1) {
				pathPart = rawPath;
				queryPart = null;
			} else {
				pathPart = rawPath.substring(0, iq);
				queryPart = rawPath.substring(iq + 1);
			}
		}
	}

	@Override
	public String getName() {
		parsePath();
		return pathPart;
	}

	@Override
	public String getCategory() {
		parsePath();
		return queryPart;
	}

	@Override
	public String getDescription() {
		return rawPath;
	}

	@Override
	public Object getTarget() {
		return message;
	}
}
