/*
 * Traces server HTTP/1 and HTTP/2 requests in Netty by hooking decoder, encoder, executor and
 * HTTP/2 frame listener methods. When a request is decoded, buildHttpTrace turns its path,
 * scripted labels and propagated header into either an HttpTraceState or a bare array of (level,
 * timing) pairs. That value is stored on the HTTP/1 channel attribute or the HTTP/2 stream
 * property and becomes the thread's current trace. Later callbacks, on this or another thread,
 * re-enter its timings with restoreState, and clearThreadState pops the attribute pushed in each
 * handler's finally block and releases those timings. The response status sets a status class, and
 * the end of the response completes the trace as a child event.
 */
package com.torrenex.agent.base.netty.intercept;

import com.torrenex.agent.base.AgentBridge;
import com.torrenex.agent.base.ScriptContextStore;
import com.torrenex.agent.base.ThreadContext;
import com.torrenex.agent.base.api.probe.ProbeDescriptor;
import com.torrenex.agent.base.interception.InterceptionContext;
import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.base.interception.Span;
import com.torrenex.agent.base.callee.NettyRunnableTracking;
import com.torrenex.agent.base.callback.ObjectRenderer;
import com.torrenex.agent.base.flags.BaseInterceptor;
import com.torrenex.agent.base.flags.ErrorReporter;
import com.torrenex.agent.base.calltree.MetricKey;
import com.torrenex.agent.base.event.BaseProbeEvent;
import com.torrenex.agent.base.shared.proxy.InstrumentedObject;
import com.torrenex.agent.base.metrics.Metric;
import com.torrenex.agent.base.script.resolver.ResolverType;
import com.torrenex.agent.base.script.resolver.ServletProbe;
import com.torrenex.agent.base.util.ClassDefiner;
import com.torrenex.agent.base.util.InterceptionDefinition;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.Nullable;

/**
 * Common netty interceptor for HTTP1 and HTTP2 protocols.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class NettyHttpInterceptor extends BaseInterceptor {
	// Internal class name of the wrapping frame listener; the onHeadersRead and onDataRead
	// definitions target this class instead of a Netty class.
	public final static String HTTP2_FRAME_LISTENER_CLASS = "com/perfino/agent/base/callee/NettyHttp2FrameListener";
	public final static String HTTP2_FRAME_LISTENER_CLIENT_CLASS = "com/perfino/agent/base/callee/NettyHttp2FrameListenerClient";
	private final static String FIRE_CHANNEL_READ_METHOD = "fireChannelRead";
	// Constructor arguments, handed to accessor.getHeader in buildHttpTrace to pick the propagated
	// header.
	private final Object[] arguments;

	/**
	 * Opaque attribute wrapper
	 *
	 */
	static class HttpTraceState extends Metric {
		/**
		 * Holds the constructor's query argument, not the path; completeTrace attaches it as the
		 * event descriptor when event recording is on.
		 */
		final String path;
		/**
		 * The (level, timing) pairs entered for this request, or null; restoreState re-enters them
		 * and clearThreadState releases them.
		 */
		final long[] timings;
		public int statusClass = 0;
		/**
		 * Set by onHttp1Write so a trace is completed at most once.
		 */
		public boolean completed = false;

		public HttpTraceState(InterceptionContext context, String path, String query, long[] timings) {
			super(context, path);
			this.path = query;
			this.timings = timings;
		}

		@Override
		public int getKind() {
			return -4;
		}

		/**
		 * Example: 404 gives 3, 500 or 401 give 1, and 200 or 302 give 0; every status below 400
		 * counts as 0.
		 */
		public void setStatus(int status) {
			if (status == 404) {
				statusClass = 3;
			} else if (status >= 400) {
				statusClass = 1;
			} else {
				statusClass = 0;
			}
		}
	}

	// Each thread gets its own ThreadState, bound to that thread's ThreadContext on the first get.
	// Its trace and attribute stack are per thread, which is why wrapExecutorRunnable carries the
	// trace into submitted tasks.
	private final ThreadLocal<com.torrenex.agent.base.netty.intercept.ThreadState> threadState = new ThreadLocal<com.torrenex.agent.base.netty.intercept.ThreadState>() {
		protected com.torrenex.agent.base.netty.intercept.ThreadState createState() {
			return new com.torrenex.agent.base.netty.intercept.ThreadState(ThreadContext.getCurrent());
		}

		@Override
		protected com.torrenex.agent.base.netty.intercept.ThreadState initialValue() {
			return createState();
		}
	};

	public NettyHttpInterceptor(Object[] args) {
		super(true);
		this.arguments = args;
	}

	@Override
	public InterceptionMethod[] getInterceptionMethods() {
		// Built first so the List-signature overload can reuse it as its enter interceptor; both
		// map to the same fireChannelRead handler.
		InterceptionDefinition readMethod = new InterceptionDefinition(
				"io.netty.handler.codec.ByteToMessageDecoder",
				FIRE_CHANNEL_READ_METHOD,
				"(Lio/netty/channel/ChannelHandlerContext;Lio/netty/handler/codec/CodecOutputList;I)V",
				16384).setTargetMethodName(FIRE_CHANNEL_READ_METHOD).setEnterParameterIndices(0, 1, 2)
						.setFilter(ClassDefiner.NETTY_HTTP1);
		// Each definition maps a Netty or listener method to a named handler. The two writeHeaders
		// and onHeadersRead overloads differ in where endStream sits, hence enter indices 4 and 7.
		return new InterceptionMethod[] {
				readMethod,
				new InterceptionDefinition(
						"io.netty.handler.codec.ByteToMessageDecoder",
						FIRE_CHANNEL_READ_METHOD,
						"(Lio/netty/channel/ChannelHandlerContext;Ljava/util/List;I)V",
						16384).setTargetMethodName(FIRE_CHANNEL_READ_METHOD).setEnterParameterIndices(0, 1, 2)
								.setFilter(ClassDefiner.NETTY_HTTP1).setEnterInterceptors(readMethod),
				new InterceptionDefinition("io.netty.handler.codec.ByteToMessageDecoder", "channelReadComplete", "(Lio/netty/channel/ChannelHandlerContext;)V",
						16384).setTargetMethodName("channelReadComplete").setEnterParameterIndices(0)
								.setFilter(ClassDefiner.NETTY_HTTP1).setLeaveInterceptors(new InterceptionMethod(FIRE_CHANNEL_READ_METHOD, "")),
				new InterceptionDefinition("io.netty.handler.codec.MessageToMessageEncoder", "write",
						"(Lio/netty/channel/ChannelHandlerContext;Ljava/lang/Object;Lio/netty/channel/ChannelPromise;)V",
						6144).setTargetMethodName("encoderWrite").setEnterParameterIndices(0, 1)
								.setFilter(ClassDefiner.NETTY_HTTP1),

				new InterceptionDefinition("io.netty.util.concurrent.EventExecutor", "execute", "(Ljava/lang/Runnable;)V", 14352)
						.setTargetMethodName("execute").setEnterParameterIndices(0).useMethodId(0),

				new InterceptionDefinition("io.netty.handler.codec.http2.DefaultHttp2ConnectionDecoder", "decodeFrame",
						"(Lio/netty/channel/ChannelHandlerContext;Lio/netty/buffer/ByteBuf;Ljava/util/List;)V", 6144)
								.setTargetMethodName("http2DecodeFrame").setEnterParameterIndices(0).setParameterNames("listener")
								.setFilter(ClassDefiner.NETTY_HTTP2),
				new InterceptionDefinition("io.netty.handler.codec.http2.DefaultHttp2ConnectionDecoder", "frameListener",
						"()Lio/netty/handler/codec/http2/Http2FrameListener;", 268440576).setTargetMethodName("http2FrameListener"),

				new InterceptionDefinition(
						"io.netty.handler.codec.http2.DefaultHttp2ConnectionEncoder",
						"writeHeaders",
						"(Lio/netty/channel/ChannelHandlerContext;ILio/netty/handler/codec/http2/Http2Headers;IZLio/netty/channel/ChannelPromise;)Lio/netty/channel/ChannelFuture;",
						6144).setTargetMethodName("http2WriteHeaders").setEnterParameterIndices(0, 1, 2, 4)
								.setFilter(ClassDefiner.NETTY_HTTP2),
				new InterceptionDefinition(
						"io.netty.handler.codec.http2.DefaultHttp2ConnectionEncoder",
						"writeHeaders",
						"(Lio/netty/channel/ChannelHandlerContext;ILio/netty/handler/codec/http2/Http2Headers;ISZIZLio/netty/channel/ChannelPromise;)Lio/netty/channel/ChannelFuture;",
						6144).setTargetMethodName("http2WriteHeaders").setEnterParameterIndices(0, 1, 2, 7)
								.setFilter(ClassDefiner.NETTY_HTTP2),
				new InterceptionDefinition(
						"io.netty.handler.codec.http2.DefaultHttp2ConnectionEncoder",
						"writeData",
						"(Lio/netty/channel/ChannelHandlerContext;ILio/netty/buffer/ByteBuf;IZLio/netty/channel/ChannelPromise;)Lio/netty/channel/ChannelFuture;",
						6144).setTargetMethodName("http2WriteData").setEnterParameterIndices(0, 1, 4)
								.setFilter(ClassDefiner.NETTY_HTTP2),

				new InterceptionDefinition(
						HTTP2_FRAME_LISTENER_CLASS,
						"onHeadersRead",
						"(Lio/netty/channel/ChannelHandlerContext;ILio/netty/handler/codec/http2/Http2Headers;ISZIZ)V",
						16384).setTargetMethodName("http2OnHeadersRead").setEnterParameterIndices(1, 2, 7)
								.setFilter(ClassDefiner.NETTY_HTTP2),
				new InterceptionDefinition(
						HTTP2_FRAME_LISTENER_CLASS,
						"onHeadersRead",
						"(Lio/netty/channel/ChannelHandlerContext;ILio/netty/handler/codec/http2/Http2Headers;IZ)V",
						16384).setTargetMethodName("http2OnHeadersRead").setEnterParameterIndices(1, 2, 4)
								.setFilter(ClassDefiner.NETTY_HTTP2),
				new InterceptionDefinition(HTTP2_FRAME_LISTENER_CLASS, "onDataRead",
						"(Lio/netty/channel/ChannelHandlerContext;ILio/netty/buffer/ByteBuf;IZ)I", 16640)
								.setTargetMethodName("http2OnDataRead").setEnterParameterIndices(1).setFilter(ClassDefiner.NETTY_HTTP2), };
	}

	/**
	 * HTTP2 - response headers are read
	 *
	 * @param accessor
	 * @param context
	 * @param streamId
	 * @param headers
	 * @param endStream
	 */
	public void onHttp2Frame(Class clazz, Http2Accessor accessor, Object channelWrapper, final Object context, int streamId, Object headers,
			boolean endStream) {
		// Only an HttpTraceState can take a status or be completed, and one is created only while
		// recording.
		if (!recording) {
			return;
		}
		HttpTraceState trace = null;
		// When the stream holds no trace, stream 1 falls back to the HTTP/1 channel attribute,
		// because an HTTP/1 request upgraded to HTTP/2 continues as stream 1.
		boolean local = streamId == 1;
		InstrumentedObject channel = accessor.getWrapperFromContext(context);
		if (channel != null) {
			Object stream = accessor.getStream(channel, streamId);
			if (stream != null) {
				Object data = accessor.getProperty(channel, stream);
				// A stream property may also be a bare timings array, which is ignored here.
				if (data instanceof HttpTraceState) {
					trace = (HttpTraceState) data;
					local = false;
				}
			}
		}
		if (local) {
			trace = findHttp1Trace(accessor, context);
		}
		if (trace != null) {
			applyResponseStatus(accessor, headers, endStream, trace);
		}
	}

	/**
	 * Read status code from HTTP2 response headers and complete trace if stream ended.
	 *
	 * @param accessor
	 * @param headers
	 * @param endStream
	 * @param trace
	 */
	private void applyResponseStatus(Http2Accessor accessor, Object headers, boolean endStream, HttpTraceState trace) {
		// A missing or non-numeric status leaves the previous status class in place.
		CharSequence status = accessor.getStatus(headers);
		if (status != null) {
			try {
				trace.setStatus(Integer.parseInt(String.valueOf(status)));
			} catch (NumberFormatException e) {
				// ignore
			}
		}
		// endStream on the response headers means no data frames follow, so the trace completes
		// here.
		if (endStream) {
			completeTrace(trace);
		}
	}

	/**
	 * HTTP2 - stream ends
	 *
	 * @param accessor
	 * @param context
	 * @param streamId
	 * @param endStream
	 */
	public void onHttp2FrameEnd(Class clazz, Http2Accessor accessor, Object channelWrapper, final Object context, int streamId, boolean endStream) {
		// Only the frame that ends the stream matters; the lookup is the same as in onHttp2Frame.
		if (!endStream || !recording) {
			return;
		}

		HttpTraceState trace = null;
		boolean local = streamId == 1;
		InstrumentedObject channel = accessor.getWrapperFromContext(context);
		if (channel != null) {
			Object stream = accessor.getStream(channel, streamId);
			if (stream != null) {
				Object data = accessor.getProperty(channel, stream);
				if (data instanceof HttpTraceState) {
					trace = (HttpTraceState) data;
					local = false;
				}
			}
		}
		if (local) {
			trace = findHttp1Trace(accessor, context);
		}
		if (trace != null) {
			completeTrace(trace);
		}
	}

	/**
	 * Restores thread shared values from the HTTP2 stream.
	 *
	 * @param accessor
	 * @param channel
	 * @param streamId
	 */
	public void restoreHttp2Stream(Class clazz, Http2Accessor accessor, Object channel, int streamId) {
		// Whatever is restored, or null, is pushed in finally, so the paired clear pops exactly
		// one entry even after an early return.
		com.torrenex.agent.base.netty.intercept.ThreadState state = threadState.get();
		Object attribute = null;
		try {
			boolean tracking = isRemoteTracking();
			boolean recording = this.recording;
			boolean debugging = ServletProbe.trackingActive;
			if (!tracking && !recording && !debugging) {
				return;
			}
			// A trace already active on this thread is kept, and the stream's value is not
			// re-entered on top of it.
			if (state.trace == null) {
				InstrumentedObject nettyChannel = (InstrumentedObject) channel;
				Object stream = accessor.getStream(nettyChannel, streamId);
				if (stream != null) {
					Object httpPayload = accessor.getProperty(nettyChannel, stream);
					attribute = httpPayload;
					restoreState(state, httpPayload);
				}
			}
		} finally {
			state.setAttribute(attribute);
		}
	}

	/**
	 * Clears thread shared values. HTTP2 specific.
	 *
	 * @param accessor
	 */
	public void finishHttp2Frame(Class clazz, Http2Accessor accessor) {
		clearThreadState();
	}

	/**
	 * HTTP2 - request headers are read. Builds the trace and stores it on the stream.
	 *
	 * @param accessor
	 * @param channel
	 * @param streamId
	 * @param headers
	 * @param endStream
	 */
	public void onHttp2Headers(Class clazz, Http2Accessor accessor, Object channel, int streamId, Object headers, boolean endStream) {
		InstrumentedObject nettyChannel = (InstrumentedObject) channel;
		com.torrenex.agent.base.netty.intercept.ThreadState state = threadState.get();
		Object attribute = null;
		try {
			boolean tracking = isRemoteTracking();
			boolean recording = this.recording;
			boolean debugging = ServletProbe.trackingActive;
			if (!tracking && !recording && !debugging) {
				return;
			}
			if (state.trace == null) {
				CharSequence path = accessor.getPath(headers);
				if (path != null) {
					String pathString = String.valueOf(path);
					Object stream = null;
					// The stream is looked up only when the trace can be needed later: while
					// recording, where the response completes it, or when more frames follow.
					// Otherwise the value lives on the thread only.
					if (recording || !endStream) {
						stream = accessor.getStream(nettyChannel, streamId);
					}
					attribute = buildHttpTrace(accessor, pathString, headers, state, tracking, recording, debugging);
					if (attribute != null && stream != null) {
						// Stored on the stream so restoreHttp2Stream and the response callbacks
						// find it for later frames.
						accessor.setProperty(nettyChannel, stream, attribute);
					}
				}
			}
		} finally {
			state.setAttribute(attribute);
		}
	}

	/**
	 * Clears thread shared values. HTTP2 specific.
	 *
	 * @param accessor
	 */
	public void resetHttp2State(Class clazz, Http2Accessor accessor) {
		clearThreadState();
	}

	/**
	 * Wraps http2 stream listener with our wrapper. An already wrapped listener is registered as the context's wrapper attribute instead.
	 *
	 * @param accessor
	 * @param channel
	 * @param ctx
	 * @param listener
	 */
	public void wrapHttp2Listener(Class clazz, Http2Accessor accessor, Object channel, Object ctx, Object listener) {
		if (listener == null) {
			return;
		} else if (listener instanceof InstrumentedObject) {
			if (recording) {
				InstrumentedObject wrapper = (InstrumentedObject) listener;
				// An existing wrapper is registered on the context only if its second data slot is
				// empty and its first is set.
				if (wrapper.__ejt_getData2() != null || wrapper.__ejt_getData() == null) {
					return;
				}
				accessor.setWrapperAttribute(ctx, wrapper);
			}
			return;
		}
		// A plain listener is wrapped, with the current recording flag passed along.
		accessor.wrapFrameListener(ctx, channel, listener, recording);
	}

	// Returns the delegate of an instrumented wrapper; any other object, null included, comes back
	// unchanged.
	public Object unwrapDelegate(Object wrapper, Class callee, Class caller) {
		if (wrapper instanceof InstrumentedObject) {
			return ((InstrumentedObject) wrapper).__ejt_getDelegate();
		}
		return wrapper;
	}

	public Object wrapExecutorRunnable(Class clazz, Object executor, Runnable original, Class caller) {
		com.torrenex.agent.base.netty.intercept.ThreadState state = threadState.get();
		// carry the current trace over to the executing thread
		Object attribute = state.trace;
		// With no current trace, the runnable is returned as is. An already tracked runnable is
		// not wrapped a second time.
		if (attribute != null && original != null && !(original instanceof NettyRunnableTracking)) {
			original = new NettyRunnableTracking(original, this, attribute);
		}
		return original;
	}

	/** Strips the query part from a path. */
	private static String stripQuery(String path) {
		// Example: "/a?b=1" becomes "/a", and a path without '?' is returned itself.
		int iq = path.indexOf('?');
		return (iq == -1) ? path : path.substring(0, iq);
	}

	/**
	 * Enters a named timing for the path and stores the (level, timing) pair in timings[] at the given offset. Does nothing when path is null.
	 */
	private void recordTiming(String path, int level, com.torrenex.agent.base.netty.intercept.ThreadState state, long[] timings, int offset) {
		if (path != null) {
			// Example: "/a" at level 19 with offset 2 writes 19 to timings[2] and the handle to
			// timings[3], so the caller must size timings to at least offset + 2.
			long timing = state.agent.enterNamed("HTTP: " + path, level, true);
			timings[offset] = level;
			timings[offset + 1] = timing;
		}
	}

	/**
	 * Fires on HTTP1 - server decodes a non-empty list of messages. Builds the trace for the first request.
	 *
	 * @param accessor
	 * @param channel
	 * @param context
	 * @param messages
	 * @param numElements
	 */
	public void onHttp1Decode(Class clazz, Http1Accessor accessor, Object channel, Object context, List messages, int numElements) {
		com.torrenex.agent.base.netty.intercept.ThreadState state = threadState.get();
		Object attribute = null;
		try {
			// An empty decode batch carries no message; null is still pushed in finally.
			if (numElements == 0) {
				return;
			}
			boolean tracking = isRemoteTracking();
			boolean recording = this.recording;
			boolean debugging = ServletProbe.trackingActive;
			if (!tracking && !recording && !debugging) {
				return;
			}
			if (state.trace == null) {
				AtomicReference attr = accessor.getAttributeHttp1(context);
				if (attr != null) {
					Object request = null;
					// Only the first request in the decoded batch starts a trace; any later ones
					// in the same batch are ignored.
					for (int i = 0; i < numElements; ++i) {
						Object message = messages.get(i);
						if (accessor.isRequest(message)) {
							request = message;
							break;
						}
					}
					if (request != null) {
						String path = accessor.getPath(request);
						if (path != null) {
							Object pojo = buildHttpTrace(accessor, path, request, state, tracking, recording, debugging);
							if (pojo != null) {
								attribute = pojo;
								// Stored on the channel attribute so later reads, writes and the
								// response can find it.
								attr.set(pojo);
							}
						}
					} else {
						// A batch with only content belongs to the request already on the channel,
						// so that request's trace is restored on this thread.
						attribute = takeHttp1Attribute(state, attr);
					}
				}
			}
		} finally {
			state.setAttribute(attribute);
		}
	}

	/** Restores thread attribute from the HTTP1 channel attribute and returns it. */
	private Object takeHttp1Attribute(com.torrenex.agent.base.netty.intercept.ThreadState state, AtomicReference attrib) {
		Object attribute = attrib.get();
		restoreState(state, attribute);
		return attribute;
	}

	/**
	 * Shared HTTP1/HTTP2 request processing: collects trace flags, renders scripted toplevel labels, creates descriptor for tracing.
	 *
	 * @param accessor message accessor
	 * @param path HTTP path
	 * @param request request message object
	 * @param state actual thread state
	 * @param tracking flag indicating that remote method call tracking is needed
	 * @param recording flag indicating that trace recording is needed
	 * @param debugging flag indicating that cascade debugging is needed
	 * @return trace state, timings array or null
	 */
	private Object buildHttpTrace(MessageAccessor accessor, String path, Object request, com.torrenex.agent.base.netty.intercept.ThreadState state, boolean tracking, boolean recording, boolean debugging) {
		Object value = null;
		try {
			String panelPath = null;
			Object headers = null;
			if (request != null) {
				// Compares by reference, so scripts reload only when the name array or the mode
				// object changes; each thread caches its own renderers.
				if (ServletProbe.scriptNames != state.headerNames || ServletProbe.mode != state.instrumentationMode) {
					state.headerNames = ServletProbe.scriptNames;
					state.instrumentationMode = ServletProbe.mode;
					state.decorators = ServletProbe.loadScripts(state.headerNames, accessor.getClass().getClassLoader());
				}
			}

			String encoded = null;
			String methodCall = null;
			MetricKey descriptors = null;

			// The propagated header is read only for tracking or debugging. A value starting with
			// "J1:" is kept for debugging, and any other value is parsed as a metric key.
			if (tracking || debugging) {
				headers = accessor.getHeaderObject(request);
				methodCall = accessor.getHeader(headers, arguments);
				if (methodCall != null) {
					if (methodCall.startsWith("J1:")) {
						encoded = methodCall;
					} else {
						descriptors = MetricKey.parse(methodCall);
					}
				}
			}

			boolean traceExists = encoded != null && debugging;
			boolean remoteExists = descriptors != null && tracking;

			// number of (level, timing) pairs in timings[]
			int entries = 0;
			// Counts the trace and remote pairs first; label pairs are added below and come first
			// in the array.
			if (traceExists) entries++;
			if (remoteExists) entries++;

			int labelIndex = 0;

			long timings[] = null;

			if ((debugging || recording)) {
				ObjectRenderer decorators[] = state.decorators;
				if (decorators != null && ServletProbe.mode == ResolverType.SCRIPT_GENERIC) {
					boolean leftover = false;

					// each rendered label contributes one entry at level 150+i
					StringBuilder series = null;
					// Under debugging the array is sized once for every renderer plus the trace
					// and remote pairs. Example: 2 renderers and a "J1:" header give 3 pairs, or 6
					// longs. A renderer returning null leaves its pair zero, which restoreState
					// and clearThreadState skip.
					if (debugging) {
						entries += decorators.length;
						timings = new long[entries * 2];
					}
					for (int p = 0; p < decorators.length; p++) {
						try {
							ProbeDescriptor descriptor = accessor.getRequestObject(state, request, headers, path);
							String statistic = decorators[p].render(ScriptContextStore.getInstance(), descriptor);
							// Set once any renderer returns without throwing, even with a null
							// label, so the plain-path fallback runs only when every renderer
							// threw.
							leftover = true;
							if (statistic != null) {
								if (debugging) {
									recordTiming(statistic, 150+p, state, timings, labelIndex);
									labelIndex += 2;
								}
								// With several renderers the labels are joined with tabs, e.g.
								// "A\tB"; a single renderer's label is used directly.
								if (decorators.length > 1) {
									if (series == null) {
										series = new StringBuilder(statistic);
									} else {
										series.append('\t');
										series.append(statistic);
									}
								} else {
									panelPath = statistic;
								}
							}
						} catch (Throwable t) {
							if (ServletProbe.debugSplitting) {
								t.printStackTrace();
							}
						}
					}
					if (series != null) {
						// merge labels
						panelPath = series.toString();
					} else if (!leftover && decorators.length > 0) {
						// no label
						String fname = stripQuery(path);
						if (debugging) {
							// In the fallback, only slot 0 holds a pair, the stripped path at
							// level 19. The trace and remote pairs then start at index 2.
							Arrays.fill(timings,0);
							recordTiming(fname, 19, state, timings, 0);
							labelIndex = 2;
						}
						panelPath = fname;
					}
				} else {
					// default, path without query String
					String fname = stripQuery(path);
					if (debugging) {
						// Example without scripts: debugging with a "J1:" header gives 2 entries
						// and the array [19, pathHandle, 0, sessionHandle].
						entries++;
						timings = new long[entries * 2];
						recordTiming(fname, 19, state, timings, 0);
						labelIndex = 2;
					}
					// description without querystring
					panelPath = fname;
				}
			}
			// The trace and remote pairs go right after the label pairs.
			int timingIndex = labelIndex;
			if (traceExists) {
				long timing = ErrorReporter.sessionIdFor(methodCall);
				state.agent.recordLevel(timing, 0, true, true);
				// Allocated here when no label pass ran, e.g. tracking only, with neither
				// recording nor debugging.
				if (timings == null) timings = new long[entries * 2];
				timings[timingIndex] = 0;
				timings[timingIndex+1] = timing;
				timingIndex += 2;
			}
			if (remoteExists) {
				long timing = state.agent.enterNode(descriptors, 4, true);
				if (timings == null) timings = new long[entries * 2];
				timings[timingIndex] = 4;
				timings[timingIndex+1] = timing;
			}
			// Only recording with a label yields an HttpTraceState; otherwise the bare timings
			// array, possibly null, is the value. The full path with its query is kept only when
			// includeQuery is set.
			if (recording && panelPath != null) {
				String query = null;
				if (ServletProbe.includeQuery) {
					query = path;
				}
				HttpTraceState pojo = new HttpTraceState(contextImpl,  panelPath, query, timings);
				state.agent.fillHeader(pojo);
				value = pojo;
			} else {
				value = timings;
			}
		} catch (Throwable e) {
			// stays null
		}
		// Also set when the value is null or building failed, so the thread is left with no stale
		// trace.
		state.trace = value;
		return value;
	}

	/**
	 * Clears thread shared values. HTTP1 specific.
	 *
	 * @param accessor
	 */
	public void onHttp1Reset(Class clazz, Http1Accessor accessor) {
		clearThreadState();
	}

	/**
	 * Records the response status and completes the trace when the last HTTP1 content is written.
	 *
	 * @param accessor
	 * @param channel
	 * @param context
	 * @param msg
	 */
	public void onHttp1Write(Class clazz, Http1Accessor accessor, Object channel, Object context, Object msg) {
		if (msg == null || context == null) {
			return;
		}
		if (!recording) {
			return;
		}
		boolean upgraded = false;
		HttpTraceState trace = null;
		boolean local = false;
		if (accessor.isHttpResponse(msg)) {
			local = true;
			trace = findHttp1Trace(accessor, context);
			if (trace != null) {
				int status = accessor.getStatusCode(msg);
				trace.setStatus(status);
				// A 101 response switches protocols instead of ending the request, so the trace is
				// not completed on its last content.
				upgraded = status == 101;
			}
		}
		if (!upgraded && accessor.isLastHttpContent(msg)) {
			// A content-only message looks up the trace here; a full response reuses the earlier
			// lookup.
			if (!local) {
				trace = findHttp1Trace(accessor, context);
			}
			if (trace != null && !trace.completed) {
				trace.completed = true;
				completeTrace(trace);
			}
		}
	}

	/**
	 * Returns the HttpTraceState attached to the given message's context, or null.
	 */
	private static @Nullable HttpTraceState findHttp1Trace(MessageAccessor accessor, Object context) {
		// Returns null when the channel has no attribute or holds only a timings array.
		AtomicReference<?> attr = accessor.getAttributeHttp1(context);
		if (attr != null) {
			Object value = attr.get();
			if (value instanceof HttpTraceState) {
				return (HttpTraceState) value;
			}
		}
		return null;
	}

	/** Fires the HTTP trace when the response is fully written. */
	private void completeTrace(HttpTraceState trace) {
		// Order: stamp the end time, turn the trace into a span event with its status class,
		// attach the query descriptor if event recording is on, add the event as a child, then
		// finish.
		ThreadContext.stampEnd(trace);
		BaseProbeEvent event = (BaseProbeEvent) contextImpl.enterSpanAt((AgentBridge) null, (Span) trace, trace.statusClass, (Object) null);
		if (eventRecording) {
			String descr = trace.path;
			if (descr != null) {
				event.withDescriptor(contextImpl, descr);
			}
		}
		contextImpl.addChild(event);
		contextImpl.finishEvent(trace);
	}

	/**
	 * Before read, thread shared values are retrieved from channel.
	 *
	 * @param accessor
	 * @param channel
	 * @param ctx
	 */
	public void onHttp1Read(Class clazz, Http1Accessor accessor, Object channel, Object ctx) {
		com.torrenex.agent.base.netty.intercept.ThreadState state = threadState.get();
		Object attribute = null;
		try {
			// A trace already active on this thread is kept, and null is pushed so the later clear
			// neither resets nor releases it.
			if (state.trace != null) {
				return;
			}
			AtomicReference attrib = accessor.getAttributeHttp1(ctx);
			if (attrib != null) {
				attribute = takeHttp1Attribute(state, attrib);
			}
		} finally {
			state.setAttribute(attribute);
		}
	}

	/**
	 * Clears thread shared values. HTTP1 specific.
	 *
	 * @param accessor
	 */
	public void onHttp1Close(Class clazz, Http1Accessor accessor) {
		clearThreadState();
	}

	/**
	 * Re-enters the timings carried by the attribute and stores the attribute as the thread's current trace.
	 */
	private void restoreState(com.torrenex.agent.base.netty.intercept.ThreadState state, Object attribute) {
		long timings[] = null;
		if (attribute instanceof long[]) {
			timings = (long[]) attribute;
		} else if (attribute instanceof HttpTraceState) {
			timings = ((HttpTraceState) attribute).timings;
		}

		if (timings != null) {
			final int size = timings.length;
			// Pairs with a zero handle are skipped. Example: [19, h1, 0, 0] re-enters only h1, at
			// level 19.
			for (int i = 0; i < size; i += 2) {
				int l = (int) timings[i];
				long t = timings[i + 1];
				if (t != 0) {
					state.agent.recordLevel(t, l, false, false);
				}
			}
		}
		state.trace = attribute;
	}

	/**
	 * Pops the thread attribute and releases the timings it carries.
	 */
	private void clearThreadState() {
		com.torrenex.agent.base.netty.intercept.ThreadState state = threadState.get();
		Object attribute = state.getAttribute();

		long timings[] = null;
		if (attribute instanceof long[]) {
			timings = (long[]) attribute;
		} else if (attribute instanceof HttpTraceState) {
			timings = ((HttpTraceState) attribute).timings;
		}
		// Only a non-null popped attribute drops the current trace; a null pushed by a handler
		// that found a trace already active leaves it alone.
		if (attribute != null) {
			// clear
			state.trace = null;
		}
		if (timings != null) {
			int size = timings.length - 2;
			// release in reverse order of entry
			for (int i = size; i >= 0; i -= 2) {
				long t = timings[i + 1];
				if (t != 0) {
					state.agent.releaseObject(t, (Object) null);
				}
			}
		}
	}

	public void restoreThreadState(Object attribute) {
		com.torrenex.agent.base.netty.intercept.ThreadState state = threadState.get();
		// When the thread already has a trace, null is pushed instead, so the paired clear leaves
		// that trace and its timings intact.
		if (state.trace == null) {
			restoreState(state, attribute);
		} else {
			attribute = null;
		}
		state.setAttribute(attribute);
	}

	// Pops the top attribute and releases its timings, as the other reset callbacks do.
	public void resetState() {
		clearThreadState();
	}
}
