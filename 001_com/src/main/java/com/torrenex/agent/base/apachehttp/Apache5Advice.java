/*
 * Traces outgoing calls made through Apache HttpClient 5, for both classic and async clients, by
 * turning intercepted library calls into spans and a propagated call path. getInterceptionMethods
 * declares which library and wrapper methods are hooked, which of their arguments reach the advice
 * methods here, and which argument is replaced by the advice's return value. On the classic path,
 * wrapRequest starts a span and parks it in the per-thread HookContext; onResult or onError then
 * close it, or it is deferred in pendingCalls until removePending runs. On the async path,
 * InstrumentedObject wrappers carry a captured SpanHandle from the exchange or consumer into the
 * producer and the channel. There, injectRequestHeaders starts the span as a wrapper payload, and
 * endPayload, onAsyncResult or onAsyncError later finish it.
 */
package com.torrenex.agent.base.apachehttp;

import com.torrenex.agent.base.AgentBridge;
import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.base.flags.BaseInterceptor;
import com.torrenex.agent.base.flags.ErrorReporter;
import com.torrenex.agent.base.flags.MetricId;
import com.torrenex.agent.base.probe.SpanHandle;
import com.torrenex.agent.base.support.JvmType;
import com.torrenex.agent.base.support.Target;
import com.torrenex.agent.base.support.Targets;
import com.torrenex.agent.base.apachehttp.HttpUrlConnectionTracker.ClientContext;
import com.torrenex.agent.base.apachehttp.HttpUrlConnectionTracker.RequestSpan;
import com.torrenex.agent.base.shared.proxy.InstrumentedObject;
import com.torrenex.agent.base.util.ClassDefiner;
import com.torrenex.agent.base.util.InterceptionDefinition;

import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.NotNull;

/**
 * Declares a target named fluent over the first Runnable-typed parameter; wrapRunnable is the
 * method here that takes and returns a Runnable.
 */
@Targets(value = { @Target(name = "fluent", parameterTypes = JvmType.RUNNABLE, index = 0), })
public class Apache5Advice extends BaseInterceptor {

	// The next four names use slash-separated internal form and name the agent-side wrapper
	// classes, so the interception table can hook the wrappers' own methods.
	static final String asyncResponseConsumerClass = "com/perfino/agent/base/callee/Apache5HttpAsyncResponseConsumer";
	static final String asyncRequestProducerClass = "com/perfino/agent/base/callee/Apache5HttpAsyncRequestProducer";
	static final String requestChannelClass = "com/perfino/agent/base/callee/Apache5RequestChannel";
	static final String exchangeClass = "com/perfino/agent/base/callee/Apache5Exchange";
	// Dot-separated, unlike the wrapper names above; the table uses it for each of the release,
	// discard and cancel hooks.
	private static final String execRuntimeClass = "org.apache.hc.client5.http.impl.classic.InternalExecRuntime";

	// Passed unchanged to every RequestWrapperFactory.wrap call, together with the call path.
	private final String wrapperName;
	// Holds each thread's HookContext, where requestPath and callback keep the span of an
	// in-flight classic call between wrapRequest and onResult or onError.
	private final ThreadLocal<HookContext> threadState;
	// Maps an exec runtime object to its RequestSpan while completion is deferred; onResult adds
	// entries and removePending takes them out with the same key object.
	private final ConcurrentMap<Object, Object> pendingCalls;
	// Decides URL-based filtering, the header value for a URL, span creation, error reporting and
	// the final binding of each span.
	private final HttpUrlConnectionTracker settings;

	public Apache5Advice(boolean enable, String wrapperName, ThreadLocal<HookContext> threadState,
			ConcurrentMap<Object, Object> pendingCalls, HttpUrlConnectionTracker settings) {
		super(enable);
		this.threadState = threadState;
		this.wrapperName = wrapperName;
		this.pendingCalls = pendingCalls;
		this.settings = settings;
	}

	// Callers read fields of the result without a null check, so the ThreadLocal must yield a
	// context on every thread that reaches this advice.
	protected HookContext currentState() {
		return threadState.get();
	}

	@Override
	public InterceptionMethod[] getInterceptionMethods() {
		return new InterceptionMethod[] {
				new InterceptionDefinition("org.apache.hc.client5.http.impl.classic.InternalHttpClient", "doExecute",
						"(Lorg/apache/hc/core5/http/HttpHost;Lorg/apache/hc/core5/http/ClassicHttpRequest;Lorg/apache/hc/core5/http/protocol/HttpContext;)Lorg/apache/hc/client5/http/impl/classic/CloseableHttpResponse;",
						0).setTargetMethodName("execute").setEnterParameterIndices(new int[] { 0, 1 }).replaceArgument(1)
								.setFilter(ClassDefiner.APACHE_5_HTTP),
				new InterceptionDefinition("org.apache.hc.client5.http.impl.classic.MinimalHttpClient", "doExecute",
						"(Lorg/apache/hc/core5/http/HttpHost;Lorg/apache/hc/core5/http/ClassicHttpRequest;Lorg/apache/hc/core5/http/protocol/HttpContext;)Lorg/apache/hc/client5/http/impl/classic/CloseableHttpResponse;",
						0).setTargetMethodName("execute").setEnterParameterIndices(new int[] { 0, 1 }).replaceArgument(1)
								.setFilter(ClassDefiner.APACHE_5_HTTP),
				new InterceptionDefinition(execRuntimeClass, "releaseEndpoint", "()V", 6144).setTargetMethodName("release"),
				new InterceptionDefinition(execRuntimeClass, "discardEndpoint", "()V", 6144).setTargetMethodName("release"),
				new InterceptionDefinition(execRuntimeClass, "cancel", "()Z", 6144).setTargetMethodName("release"),
				new InterceptionDefinition("org.apache.hc.client5.http.impl.async.InternalAbstractHttpAsyncClient",
						"doExecute",
						"(Lorg/apache/hc/core5/http/HttpHost;Lorg/apache/hc/core5/http/nio/AsyncRequestProducer;Lorg/apache/hc/core5/http/nio/AsyncResponseConsumer;Lorg/apache/hc/core5/http/nio/HandlerFactory;Lorg/apache/hc/core5/http/protocol/HttpContext;Lorg/apache/hc/core5/concurrent/FutureCallback;)Ljava/util/concurrent/Future;",
						6144).setTargetMethodName("asyncExecuteProducer").setEnterParameterIndices(new int[] { 1, 2 }).replaceArgument(1)
								.setFilter(ClassDefiner.APACHE_5_HTTP),
				new InterceptionDefinition("org.apache.hc.client5.http.impl.async.InternalAbstractHttpAsyncClient",
						"doExecute",
						"(Lorg/apache/hc/core5/http/HttpHost;Lorg/apache/hc/core5/http/nio/AsyncRequestProducer;Lorg/apache/hc/core5/http/nio/AsyncResponseConsumer;Lorg/apache/hc/core5/http/nio/HandlerFactory;Lorg/apache/hc/core5/http/protocol/HttpContext;Lorg/apache/hc/core5/concurrent/FutureCallback;)Ljava/util/concurrent/Future;",
						6144).setTargetMethodName("asyncExecuteConsumer").setEnterParameterIndices(new int[] { 2 }).replaceArgument(2)
								.setFilter(ClassDefiner.APACHE_5_HTTP),
				new InterceptionDefinition("org.apache.hc.client5.http.impl.async.MinimalHttpAsyncClient", "execute",
						"(Lorg/apache/hc/core5/http/nio/AsyncClientExchangeHandler;Lorg/apache/hc/core5/http/nio/HandlerFactory;Lorg/apache/hc/core5/http/protocol/HttpContext;)Lorg/apache/hc/core5/concurrent/Cancellable;",
						6144).setTargetMethodName("asyncExecuteExchange").setEnterParameterIndices(new int[] { 0 }).replaceArgument(0)
								.setFilter(ClassDefiner.APACHE_5_HTTP),
				new InterceptionDefinition("org.apache.hc.client5.http.impl.async.MinimalH2AsyncClient", "execute",
						"(Lorg/apache/hc/core5/http/nio/AsyncClientExchangeHandler;Lorg/apache/hc/core5/http/nio/HandlerFactory;Lorg/apache/hc/core5/http/protocol/HttpContext;)Lorg/apache/hc/core5/concurrent/Cancellable;",
						6144).setTargetMethodName("asyncExecuteExchange").setEnterParameterIndices(new int[] { 0 }).replaceArgument(0)
								.setFilter(ClassDefiner.APACHE_5_HTTP),
				new InterceptionDefinition(
						"org/apache/hc/client5/http/impl/async/MinimalHttpAsyncClient$InternalAsyncClientEndpoint",
						"execute",
						"(Lorg/apache/hc/core5/http/nio/AsyncClientExchangeHandler;Lorg/apache/hc/core5/http/nio/HandlerFactory;Lorg/apache/hc/core5/http/protocol/HttpContext;)V",
						6144).setTargetMethodName("internalExecuteExchange").setEnterParameterIndices(new int[] { 0 }).replaceArgument(0)
								.setFilter(ClassDefiner.APACHE_5_HTTP),

				new InterceptionDefinition(exchangeClass, "produceRequest",
						"(Lorg/apache/hc/core5/http/nio/RequestChannel;Lorg/apache/hc/core5/http/protocol/HttpContext;)V",
						6144).setTargetMethodName("exchangeProduceRequest").setEnterParameterIndices(new int[] { 0 }).replaceArgument(0)
								.setFilter(ClassDefiner.APACHE_5_HTTP),
				new InterceptionDefinition(exchangeClass, "consumeResponse",
						"(Lorg/apache/hc/core5/http/HttpResponse;Lorg/apache/hc/core5/http/EntityDetails;Lorg/apache/hc/core5/http/protocol/HttpContext;)V",
						6144).setTargetMethodName("consumeResponse").setEnterParameterIndices(new int[] { 0, 1 })
								.setFilter(ClassDefiner.APACHE_5_HTTP),
				new InterceptionDefinition(exchangeClass, "releaseResources", "()V", 6144)
						.setTargetMethodName("releaseResources"),
				new InterceptionDefinition(exchangeClass, "failed", "(Ljava/lang/Exception;)V", 6144)
						.setTargetMethodName("failed").setEnterParameterIndices(new int[] { 0 }),

				new InterceptionDefinition(asyncRequestProducerClass, "sendRequest",
						"(Lorg/apache/hc/core5/http/nio/RequestChannel;Lorg/apache/hc/core5/http/protocol/HttpContext;)V",
						6144).setTargetMethodName("producerSendRequest").setEnterParameterIndices(new int[] { 0 }).replaceArgument(0)
								.setFilter(ClassDefiner.APACHE_5_HTTP),
				new InterceptionDefinition(requestChannelClass, "sendRequest",
						"(Lorg/apache/hc/core5/http/HttpRequest;Lorg/apache/hc/core5/http/EntityDetails;Lorg/apache/hc/core5/http/protocol/HttpContext;)V",
						6144).setTargetMethodName("channelSendRequest").setEnterParameterIndices(new int[] { 0 }).replaceArgument(0)
								.setFilter(ClassDefiner.APACHE_5_HTTP),
				new InterceptionDefinition(asyncResponseConsumerClass, "releaseResources", "()V", 6144)
						.setTargetMethodName("releaseResources"),
				new InterceptionDefinition(asyncResponseConsumerClass, "consumeResponse",
						"(Lorg/apache/hc/core5/http/HttpResponse;Lorg/apache/hc/core5/http/EntityDetails;Lorg/apache/hc/core5/http/protocol/HttpContext;Lorg/apache/hc/core5/concurrent/FutureCallback;)V",
						6144).setTargetMethodName("consumeResponse").setEnterParameterIndices(new int[] { 0, 1 })
								.setFilter(ClassDefiner.APACHE_5_HTTP),
				new InterceptionDefinition(asyncResponseConsumerClass, "failed", "(Ljava/lang/Exception;)V", 6144)
						.setTargetMethodName("failed").setEnterParameterIndices(new int[] { 0 }),

		};
	}

	/**
	 * Starts a recorded span for the request if recording is active and returns the
	 * call path to propagate to the remote side. If nothing is propagated
	 * <code>null</code> will be returned.
	 */
	private String beginTracking(InstrumentedObject instrumented, SpanHandle parent, Class callee, String methodName,
			Object host, Object request, HookContext state, Apache5Hooks source) {
		// With neither recording nor remote tracking possible, nothing is started and null tells
		// callers to leave the request unwrapped.
		boolean remoteTracking = isRemoteTrackingUpdatePossible();
		if (!recording && !remoteTracking) {
			return null;
		}

		String remoteSpanPath = null;

		// Computed at most once: the remote check fills it only when URL tracking is on, and the
		// recording branch reuses it.
		String url = null;
		if (remoteTracking) {
			boolean trackingEnabled = true;
			// When URL tracking is on, settings may veto propagation for this particular URL, and
			// remoteSpanPath then stays null.
			if (settings.isUrlTracking()) {
				url = buildRequestUrl(source, state, callee, request, host);
				trackingEnabled = settings.shouldContinueRemote(state, false, url);
			}
			if (trackingEnabled) {
				// A caller-supplied parent, as on the async path, is propagated only when its
				// flags are non-zero. Without a parent, the top of objectCache is used if it is a
				// ClientContext; otherwise the thread's tracker for the callee class and
				// methodName is looked up.
				if (parent != null) {
					if (parent.getFlags() != 0) {
						remoteSpanPath = parent.toEncodedString();
					}
				} else {
					Object ctx = state.objectCache.peek();
					if (ctx instanceof ClientContext) {
						MetricId metric = ((ClientContext) ctx).remoteSpan;
						if (metric != null) {
							remoteSpanPath = metric.toEncodedString();
						}

					} else {
						MetricId metric = state.threadContext.getTracker(callee.getName(), methodName, true);
						if (metric != null) {
							remoteSpanPath = metric.toEncodedString();
						}
					}
				}
			}
		}

		if (recording) {

			if (url == null) {
				url = buildRequestUrl(source, state, callee, request, host);
			}
			// The real HTTP method is resolved only when event recording is on, so plain recording
			// stores the placeholder.
			String httpMethod = "<unknown>";
			if (eventRecording) {
				httpMethod = source.getRequestMethod(request);
			}
			// A span is started only if settings yields a non-null value for this URL; either way
			// the remoteSpanPath from above is still returned.
			String callPath = settings.remoteHeaderValue(state, true, url);
			if (callPath != null) {
				String originalUrl = settings.isIncludeUrl() ? url : null;
				RequestSpan span = settings.startSpan(callPath, originalUrl, httpMethod);
				state.threadContext.fillFromDescriptor(parent, span, 32768);
				// The async path keeps the span as the wrapper's payload; the classic path, which
				// passes null, keeps it as the thread's callback for onResult and onError.
				if (instrumented != null) {
					instrumented.__ejt_setPayload(span);
				} else {
					state.callback = span;
				}
			}

		}

		return remoteSpanPath;
	}

	private String buildRequestUrl(Apache5Hooks source, HookContext state, Class callee, Object request, Object host) {
		Object uri = source.getRequestUri(request);
		if (uri == null) {
			uri = source.getRequestPath(request);
		}

		String url = String.valueOf(uri);

		if (host != null && !url.startsWith("http")) {
			if (url.length() > 0 && !url.startsWith("/")) {
				url = host.toString() + "/" + url;
			} else {
				url = host.toString() + url;
			}
		}

		return url;
	}

	public void onResult(Object response, Class callee, Apache5AdviceContext ctx) {
		HookContext state = currentState();
		// Cleared first so that the next call on this thread does not see this call's path.
		state.requestPath = null;
		RequestSpan span = state.callback;
		if (span != null) {
			// The callback is detached before use, so a later hook on this thread cannot complete
			// the same span again.
			state.callback = null;
			if (response != null) {
				Apache5Hooks source = state.reflectionFor(ctx);
				span.setStatusCode(source.getResponseCode(callee, response));
				// Deferral applies only to an exact CloseableHttpResponse class name: the span
				// waits under its exec runtime until removePending gets that object. If no runtime
				// is available, or in any other case, the span is bound at once to this thread's
				// context.
				if (settings.isDeferredCompletion()
						&& response.getClass().getName()
								.equals("org.apache.hc.client5.http.impl.classic.CloseableHttpResponse")) {
					Object execRuntime = source.invokeExecRuntime(response);
					if (execRuntime != null) {
						pendingCalls.put(execRuntime, span);
					} else {
						settings.bindSpan(state.threadContext, span);
					}
				} else {
					settings.bindSpan(state.threadContext, span);
				}

			}
		}
	}

	// Mirrors onResult: the path and the callback are cleared, and any pending span is closed with
	// the throwable instead of a status code.
	public void onError(Throwable throwable, Class callee, Apache5AdviceContext ctx) {
		HookContext state = currentState();
		state.requestPath = null;
		RequestSpan span = state.callback;
		if (span != null) {
			state.callback = null;
			settings.onError(throwable, span);
		}
	}

	// A null request is returned unchanged. Otherwise the thread's current context is the parent
	// and "doExecute" is the method used for the tracker lookup.
	public Object wrapRequest(Class callee, Apache5AdviceContext ctx, Object fluent, Object host, Object request,
			Class resultClass) {
		if (request == null) {
			return request;
		}
		HookContext state = currentState();
		final String callPath = beginTracking(null, state.context, callee, "doExecute", host, request, state,
				state.reflectionFor(ctx));
		if (callPath == null) {
			return request;
		}
		// Set before wrapping and left set even if wrapping fails; onResult or onError clear it.
		state.requestPath = callPath;
		try {
			return ctx.getRequestWrapper().wrap(request, wrapperName, callPath);
		} catch (Throwable t) {
			ErrorReporter.handleError(t);
		}
		return request;
	}

	// Binds the span with no thread context, since it is looked up by key object and not through
	// any thread state; a key with no entry, or a disabled mode, does nothing.
	public void removePending(Class callee, Object request) {
		if (recording && settings.isDeferredCompletion()) {
			RequestSpan span = (RequestSpan) pendingCalls.remove(request);
			if (span != null) {
				settings.bindSpan((AgentBridge) null, span);
			}

		}

	}

	public Object wrapClientResult(Class callee, Apache5AdviceContext ctx, Object fluent, Object result,
			Class resultClass) throws Throwable {
		// Wraps nothing if the result is null or neither recording nor remote tracking is active.
		if (result == null || (!recording && !isRemoteTracking())) {
			return result;
		}
		try {
			String className = result.getClass().getName();
			// Skip MinimalHttpAsyncClient internal classes delegating
			// internalExecuteExchange
			if (className.startsWith("org.apache.hc.client5.http.impl.async.MinimalHttpAsyncClient$")) {
				return result;
			}
			// Skip the agent's own classes
			if (className.startsWith("com.zendeno.agent")) {
				return result;
			}

			return trackResult(ctx, result, resultClass);
		} catch (Throwable t) {
			// Any failure during the checks or the wrapping is handled and the original result is
			// returned.
			handleThrowable(t);
			return result;
		}
	}

	// Same as wrapClientResult without the class-name exclusions; trackResult catches its own
	// failures.
	public Object wrapTrackedResult(Class callee, Apache5AdviceContext ctx, Object fluent, Object result,
			Class resultClass) throws Throwable {
		if (result == null || (!recording && !isRemoteTracking())) {
			return result;
		}
		return trackResult(ctx, result, resultClass);
	}

	@NotNull
	private Object trackResult(Apache5AdviceContext ctx, @NotNull Object result, Class resultClass) throws Throwable {
		try {
			HookContext state = currentState();
			SpanHandle p = state.threadContext.captureFrame(tracking, recording, 32768);
			if (p == null) {
				return result;
			}

			Apache5Hooks source = state.reflectionFor(ctx);
			InstrumentedObject instrumented = source.createExchange(result, resultClass);
			if (instrumented == null) {
				return result;
			}
			instrumented.__ejt_setData(p);
			return instrumented;
		} catch (Throwable t) {
			handleThrowable(t);
		}
		return result;
	}

	// Like trackResult, except that the result is wrapped as a response consumer carrying the
	// captured SpanHandle.
	public Object wrapAsyncResult(Class callee, Apache5AdviceContext ctx, Object fluent, Object result,
			Class resultClass) throws Throwable {
		if (result == null || (!recording && !isRemoteTracking())) {
			return result;
		}
		try {
			HookContext state = currentState();

			SpanHandle p = state.threadContext.captureFrame(tracking, recording, 32768);
			if (p == null) {
				return result;
			}

			Apache5Hooks source = state.reflectionFor(ctx);
			InstrumentedObject instrumented = source.createResponseConsumer(result, resultClass);
			if (instrumented == null) {
				return result;
			}
			instrumented.__ejt_setData(p);
			return instrumented;

		} catch (Throwable t) {
			handleThrowable(t);
		}
		return result;
	}

	// Acts only when the tracked argument is already a wrapper. The new request producer's data is
	// that wrapper itself, not its data, which builds the two-level chain.
	public Object propagateTracking(Class callee, Apache5AdviceContext ctx, Object fluent, Object result, Object tracked,
			Class resultClass) throws Throwable {
		if (result == null || !(tracked instanceof InstrumentedObject)) {
			return result;
		}
		InstrumentedObject trackedArg = (InstrumentedObject) tracked;
		InstrumentedObject instrumented = ctx.getReflectionHolder().createRequestProducer(result, resultClass);
		if (instrumented != null) {
			instrumented.__ejt_setData(trackedArg);
			return instrumented;
		}

		return result;
	}

	// Unlike attachTracking, it stores the tracked wrapper's data one level down, so the new
	// channel shares the same inner object.
	public Object copyTracking(Class callee, Apache5AdviceContext ctx, Object tracked, Object result, Class second)
			throws Throwable {
		if (tracked == null || result == null) {
			return result;
		}
		// No instanceof check here, unlike propagateTracking: a non-wrapper tracked value throws
		// ClassCastException.
		InstrumentedObject trackedArg = (InstrumentedObject) tracked;
		InstrumentedObject instrumented = ctx.getReflectionHolder().createRequestChannel(result, second);
		if (instrumented != null) {
			instrumented.__ejt_setData(trackedArg.__ejt_getData());
			return instrumented;
		}

		return result;
	}

	// Stores the tracked wrapper itself as the new channel's data, keeping the chain one level
	// deeper than copyTracking does.
	public Object attachTracking(Class callee, Apache5AdviceContext ctx, Object tracked, Object result, Class second)
			throws Throwable {
		if (tracked == null || result == null) {
			return result;
		}

		InstrumentedObject trackedArg = (InstrumentedObject) tracked;
		InstrumentedObject instrumented = ctx.getReflectionHolder().createRequestChannel(result, second);
		if (instrumented != null) {
			instrumented.__ejt_setData(trackedArg);
			return instrumented;
		}

		return result;
	}

	public Object injectRequestHeaders(Class callee, Apache5AdviceContext ctx, Object tracked, Object request,
			Class second) throws Throwable {
		if (tracked == null || request == null) {
			return request;
		}

		// Expects two levels: tracked's data is an instrumented object whose own data is the
		// SpanHandle. The span payload is set on that inner object.
		InstrumentedObject trackedArg = (InstrumentedObject) tracked;
		InstrumentedObject trackedRequest = (InstrumentedObject) trackedArg.__ejt_getData();
		SpanHandle parent = (SpanHandle) trackedRequest.__ejt_getData();
		HookContext state = currentState();
		// No host is passed, so the URL comes from the request alone. The empty method name is
		// used only if the parent is null and the tracker lookup runs; the span lands as the
		// payload of trackedRequest.
		final String callPath = beginTracking(trackedRequest, parent, callee, "", null, request, state,
				state.reflectionFor(ctx));
		if (callPath == null) {
			return request;
		}
		// Not wrapped in try, unlike wrapRequest, so a failure here reaches the caller.
		return ctx.getRequestWrapper().wrap(request, wrapperName, callPath);
	}

	// Runs only with deferred completion, and the payload is cleared before binding so that a
	// repeated release binds the span at most once.
	public void endPayload(Class callee, Object tracked) {
		if (recording && settings.isDeferredCompletion()) {
			InstrumentedObject delegate = (InstrumentedObject) tracked;
			RequestSpan span = (RequestSpan) delegate.__ejt_getPayload();
			if (span != null) {
				delegate.__ejt_setPayload(null);
				settings.bindSpan((AgentBridge) null, span);
			}

		}

	}

	// Closes the pending span with the exception; a null exception or a missing payload leaves it
	// untouched.
	public void onAsyncError(Class callee, Object tracked, Exception exception) {
		if (recording && exception != null) {
			InstrumentedObject delegate = (InstrumentedObject) tracked;
			RequestSpan span = (RequestSpan) delegate.__ejt_getPayload();
			if (span != null) {
				delegate.__ejt_setPayload(null);
				settings.onError(exception, span);
			}

		}
	}

	// Records the status code. Without deferred completion the span is bound at once; with it, the
	// payload stays in place for endPayload.
	public void onAsyncResult(Class callee, Apache5AdviceContext ctx, Object tracked, Object result, Object callback) {
		if (recording && result != null) {
			InstrumentedObject delegate = (InstrumentedObject) tracked;
			RequestSpan span = (RequestSpan) delegate.__ejt_getPayload();
			if (span != null) {
				span.setStatusCode(ctx.getReflectionHolder().getResponseCode(callee, result));
				if (!settings.isDeferredCompletion()) {
					delegate.__ejt_setPayload(null);
					settings.bindSpan((AgentBridge) null, span);
				}

			}
		}
	}

	// Captures the current frame and carries it in a ContextRunnable; with nothing to capture or a
	// null task, the original is returned.
	public Runnable wrapRunnable(Class callee, Runnable object) {
		if (object != null) {
			boolean trackingPossible = isRemoteTracking();
			if (recording || trackingPossible) {
				HookContext state = currentState();
				SpanHandle p = state.threadContext.captureFrame(trackingPossible, recording, 32768);
				if (p != null) {
					return new ContextRunnable(p, object);
				}
			}
		}
		return object;
	}

}
