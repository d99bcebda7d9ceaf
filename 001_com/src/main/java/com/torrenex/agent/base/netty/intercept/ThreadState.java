package com.torrenex.agent.base.netty.intercept;

import com.torrenex.agent.base.ThreadContext;
import com.torrenex.agent.base.api.probe.ProbeDescriptor;
import com.torrenex.agent.base.callback.ObjectRenderer;
import com.torrenex.agent.base.script.resolver.ResolverType;
import com.torrenex.agent.base.util.collections.primitive.NameList;

/**
 * Per-thread state of the Netty HTTP interceptor.
 */
class ThreadState implements MessageAccessor.PathResolver {
	/** Renderers loaded for the current script names. */
	ObjectRenderer decorators[];
	/** Script list. */
	String headerNames[];
	/** Resolver mode the renderers were loaded for. */
	ResolverType instrumentationMode;

	/**
	 * One reused descriptor per protocol per thread; each resolve call overwrites it, so it is
	 * valid only until the next request on this thread.
	 */
	private final Http1PathInfo http1Info = new Http1PathInfo();
	private final Http2PathInfo http2Info = new Http2PathInfo();
	/** Stack used to push/pop attributes. */
	NameList<Object> attributeSlot = new NameList<Object>();
	/** Current trace: a trace state, a timings array or null. */
	Object trace;

	/**
	 * Pushes attribute into handler.
	 *
	 * @param attribute
	 */
	void setAttribute(Object attribute) {
		// Pushes null values too, to keep the pushes and pops paired.
		attributeSlot.push(attribute);
	}

	/**
	 * Extracts attribute from handler.
	 */
	Object getAttribute() {
		return attributeSlot.take(null);
	}

	final ThreadContext agent;

	public ThreadState(ThreadContext agent) {
		this.agent = agent;
	}

	@Override
	public ProbeDescriptor createFromHttp1(Http1Accessor accessor, Object message, Object coder, String path) {
		http1Info.bind(accessor, message, coder, path);
		return http1Info;
	}

	@Override
	public ProbeDescriptor createFromHttp2(Http2Accessor accessor, Object message, String path) {
		http2Info.bind(accessor, message, path);
		return http2Info;
	}
}
