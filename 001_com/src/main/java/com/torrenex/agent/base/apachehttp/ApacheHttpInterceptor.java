/*
 * Hooks Apache HttpClient request execution, both the blocking 4.x clients and the nio async
 * clients, so that each outbound request can be recorded as a span and carry a propagated header.
 * For a blocking call, an execute hook runs track in search-only mode: it saves the encoded client
 * name in the thread's HookContext.requestPath and may leave a started span in
 * HookContext.callback. The return or throw hook then takes that span out of the context and
 * finishes it, or parks it in payloadMap until removeTracked runs. For async calls, the span and
 * the header value are stored on the instrumented response consumer and finished by the result,
 * completion or failure hooks. wrapRunnable carries the caller's captured frame into tasks run on
 * other threads.
 */
package com.torrenex.agent.base.apachehttp;

import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.base.flags.BaseInterceptor;
import com.torrenex.agent.base.flags.MetricId;
import com.torrenex.agent.base.probe.SpanHandle;
import com.torrenex.agent.base.apachehttp.HttpUrlConnectionTracker.ClientContext;
import com.torrenex.agent.base.apachehttp.HttpUrlConnectionTracker.RequestSpan;
import com.torrenex.agent.base.shared.proxy.InstrumentedObject;
import com.torrenex.agent.base.interception2.ProbeContext;
import com.torrenex.agent.base.support.JvmType;
import com.torrenex.agent.base.support.Target;
import com.torrenex.agent.base.support.Targets;
import com.torrenex.agent.base.util.InterceptionDefinition;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.concurrent.ConcurrentMap;

/**
 * Declares extra named hook targets with their JVM parameter types; the fluent target takes a
 * single Runnable at index 0.
 */
@Targets(value = {@Target(name = "apacheExecuteInternalWrap", parameterTypes = { JvmType.OBJECT, JvmType.OBJECT }),
        @Target(name = "apacheExecuteInternal43", parameterTypes = { JvmType.OBJECT, JvmType.OBJECT }),
        @Target(name = "asyncMinimalStart", parameterTypes = { JvmType.OBJECT, JvmType.OBJECT }),
        @Target(name = "fluent", parameterTypes = { JvmType.RUNNABLE }, index = 0)})
public class ApacheHttpInterceptor extends BaseInterceptor {
    // Internal (slash-separated) name of the generated response-consumer class; four definitions
    // hook its responseReceived, responseCompleted, close and failed methods.
    static final String CALLEE_CLASS = "com/torrenex/agent/base/callee/ApacheHttpAsyncResponseConsumer";

    // Sentinel stored as the data of an instrumented consumer, meaning already tracked but no
    // header value to propagate; trackPrepared compares it by reference, so an equal string from
    // elsewhere does not count as the sentinel.
    private static final String NO_TRACKING = "<notracking>";

    // Tells track where to find a host for a URI that does not start with "http": MODE_NONE uses
    // arg0 as the host, MODE_START asks the reflector for the handler's target host, and
    // MODE_REQUEST asks for the route's target host.
    private static int MODE_NONE = 0;
    private static int MODE_START = 1;
    private static int MODE_REQUEST = 2;

    // Passed as the name argument of every setHeader call, so each propagated value is written
    // under this one name.
    private final String calleeName;

    // Each thread has its own HookContext, which carries requestPath and the pending callback from
    // the start hook of a blocking call to its return or throw hook on the same thread.
    private final ThreadLocal<HookContext> contextHolder;
    // Shared across threads: it maps a response, or its managed entity, to its span while
    // completion is deferred, and removeTracked takes the entry out again.
    private final ConcurrentMap<Object, Object> payloadMap;
    private final HttpUrlConnectionTracker tracker;

    public ApacheHttpInterceptor(boolean recording, String calleeName, ThreadLocal<HookContext> contextHolder,
                                 ConcurrentMap<Object, Object> payloadMap, HttpUrlConnectionTracker tracker) {
        super(recording);
        this.contextHolder = contextHolder;
        this.calleeName = calleeName;
        this.payloadMap = payloadMap;
        this.tracker = tracker;
    }

    protected HookContext getContext() {
        return contextHolder.get();
    }

    @Override
    public InterceptionMethod[] getInterceptionMethods() {
        // Each definition pairs a class, method name and JVM descriptor with the name of the hook
        // it calls; enter-parameter indices choose which arguments the hook receives, so { 0, 1 }
        // on doExecute passes the HttpHost and the HttpRequest. Both async execute entries share
        // the target name asyncExecute and forward only the response consumer.
        final InterceptionMethod[] toReturn = {
                new InterceptionDefinition("org.apache.http.impl.client.InternalHttpClient", "doExecute",
                        "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/client/methods/CloseableHttpResponse;",
                        1024).setTargetMethodName("apacheExecute"),
                new InterceptionDefinition("org.apache.http.impl.client.MinimalHttpClient", "doExecute",
                        "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/client/methods/CloseableHttpResponse;",
                        0).setTargetMethodName("apacheExecuteMinimal").setEnterParameterIndices(new int[] { 0, 1 }),
                new InterceptionDefinition("org.apache.http.impl.client.AbstractHttpClient", "doExecute",
                        "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/client/methods/CloseableHttpResponse;",
                        0).setTargetMethodName("apacheExecuteDefault").setEnterParameterIndices(new int[] { 0, 1 }),
                // version 4.0
                new InterceptionDefinition(
                        "org.apache.http.impl.client.AbstractHttpClient",
                        "execute",
                        "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/HttpResponse;",
                        0).setTargetMethodName("apacheExecute40").setEnterParameterIndices(new int[] { 0, 1 }),
                new InterceptionDefinition(
                        "org.apache.http.impl.client.DefaultRequestDirector",
                        "rewriteRequestURI",
                        "(Lorg/apache/http/impl/client/RequestWrapper;Lorg/apache/http/conn/routing/HttpRoute;)V",
                        6144).setTargetMethodName("apacheWrapDefault").setEnterParameterIndices(
                        new int[]{ 0 }),
                new InterceptionDefinition("org/apache/http/client/methods/HttpRequestWrapper", "wrap",
                        "(Lorg/apache/http/HttpRequest;)Lorg/apache/http/client/methods/HttpRequestWrapper;",
                        5120).setTargetMethodName("apacheWrap"),

                // method to release connection
                new InterceptionDefinition(
                        "org.apache.http.conn.HttpClientConnectionManager",
                        "releaseConnection",
                        "(Lorg/apache/http/HttpClientConnection;Ljava/lang/Object;JLjava/util/concurrent/TimeUnit;)V",
                        6160)
                        .setTargetMethodName("apacheRelease").setEnterParameterIndices(new int[] { 0 }),
                // 4.0 method to release connection
                new InterceptionDefinition(
                        "org.apache.http.conn.ClientConnectionManager",
                        "releaseConnection",
                        "(Lorg/apache/http/conn/ManagedClientConnection;JLjava/util/concurrent/TimeUnit;)V",
                        6160)
                        .setTargetMethodName("apacheRelease40").setEnterParameterIndices(new int[] { 0 }),

                // variant: async client
                new InterceptionDefinition(
                        "org.apache.http.impl.nio.client.InternalHttpAsyncClient",
                        "execute",
                        "(Lorg/apache/http/nio/protocol/HttpAsyncRequestProducer;Lorg/apache/http/nio/protocol/HttpAsyncResponseConsumer;Lorg/apache/http/protocol/HttpContext;Lorg/apache/http/concurrent/FutureCallback;)Ljava/util/concurrent/Future;",6144).setTargetMethodName(
                        "asyncExecute").setEnterParameterIndices(new int[] { 1 }).useMethodId(1),
                new InterceptionDefinition(
                        "org.apache.http.impl.nio.client.MinimalHttpAsyncClient",
                        "execute",
                        "(Lorg/apache/http/nio/protocol/HttpAsyncRequestProducer;Lorg/apache/http/nio/protocol/HttpAsyncResponseConsumer;Lorg/apache/http/protocol/HttpContext;Lorg/apache/http/concurrent/FutureCallback;)Ljava/util/concurrent/Future;",
                        6144).setTargetMethodName(
                        "asyncExecute").setEnterParameterIndices(new int[] { 1 }).useMethodId(1),
                // hooks for the generated callee implementation of the response consumer
                new InterceptionDefinition(
                        CALLEE_CLASS,
                        "responseReceived",
                        "(Lorg/apache/http/HttpResponse;)V",
                        6144).setTargetMethodName("asyncReceived").setEnterParameterIndices(new int[] { 0 }),
                new InterceptionDefinition(
                        CALLEE_CLASS,
                        "responseCompleted",
                        "(Lorg/apache/http/protocol/HttpContext;)V",
                        6144).setTargetMethodName("asyncClosed"),
                new InterceptionDefinition(
                        CALLEE_CLASS,
                        "close",
                        "()V",
                        6144).setTargetMethodName("asyncClosed"),
                new InterceptionDefinition(
                        CALLEE_CLASS,
                        "failed",
                        "(Ljava/lang/Exception;)V",
                        6144).setTargetMethodName("asyncFailed").setEnterParameterIndices(new int[] { 0 }),
                new InterceptionDefinition(
                        "org.apache.http.impl.nio.client.MainClientExec",
                        "prepareRequest",
                        "(Lorg/apache/http/impl/nio/client/InternalState;Lorg/apache/http/impl/nio/client/AbstractClientExchangeHandler;)V",
                        6144).setTargetMethodName(
                        "asyncPrepareRequest").setEnterParameterIndices(new int[]{ 0, 1 }),
                // 4.0
                new InterceptionDefinition(
                        "org/apache/http/impl/nio/client/InternalState",
                        "setCurrentRequest",
                        "(Lorg/apache/http/client/methods/HttpRequestWrapper;)V",
                        6144).setTargetMethodName(
                        "async40SetCurrent").setEnterParameterIndices(new int[]{ 0 }),
                new InterceptionDefinition(
                        "org/apache/http/impl/nio/client/DefaultClientExchangeHandlerImpl",
                        "connectionRequestFailed",
                        "(Ljava/lang/Exception;)V",
                        6144).setTargetMethodName(
                        "async40ConnectionFailed").setEnterParameterIndices(new int[]{ 0 })
        };

        return toReturn;
    }

    // Gets the client name to propagate and, when recording, starts a span; arg is the
    // request-like object and arg0 is the host source chosen by mode. With searchOnly false it
    // writes the header and returns the started RequestSpan. With searchOnly true it writes no
    // header, stores any span in context1.callback and returns the encoded client name, or null.
    private Object track(boolean searchOnly, Class bindingType, String name, Object arg0, int mode, Object arg, HookContext context1) {
        final boolean remoteTracking = isRemoteTrackingUpdatePossible();
        final boolean recording = this.recording;
        // When neither recording nor remote tracking is on, nothing is extracted and null is
        // returned.
        if (recording || remoteTracking) {
            String extractedClientName = null;
            String extractedUri = null;
            Object request = null;
            ApacheHttpAsyncReflector hooks = null;
            String statusCode;
            final SpanHandle commandSpan = context1.context;

            if (remoteTracking) {
                boolean urlTracking = true;
                // URL filtering needs the URI first: the reflector reads it from the request, and
                // if that yields null, arg.toString() is used instead.
                if (tracker.isUrlTracking()) {
                    request = context1.invokeRequest(bindingType, arg);
                    hooks = context1.getHooks(bindingType, false);
                    if (request != null) {
                        extractedUri = hooks.getRequestUri(false, request);
                    }
                    if (extractedUri == null) {
                        extractedUri = arg.toString();
                    }
                    // The tracker can veto propagation for this URI; recording below still runs
                    // even when it does.
                    urlTracking = tracker.shouldContinueRemote(context1, false, extractedUri);
                }

                if (urlTracking) {
                    if (commandSpan != null) {
                        // A current span with probe index 0 yields no client name; only a non-zero
                        // index is encoded and sent.
                        if (commandSpan.getProbeIndex() != 0) {
                            // existing span
                            extractedClientName = commandSpan.toEncodedString();
                            if (!searchOnly) {
                                context1.setHeader(bindingType, arg, calleeName, extractedClientName);
                            }
                        }
                    }
                    else {
                        // Without a current span, a ClientContext on top of the object cache
                        // supplies the remote span. Any other top value falls back to the thread
                        // tracker, keyed by the binding class name and the hook name.
                        final Object receiveSpan = context1.objectCache.peek();

                        if (receiveSpan instanceof ClientContext) {
                            MetricId astContext = ((ClientContext) receiveSpan).remoteSpan;
                            if (astContext != null) {
                                extractedClientName = astContext.toEncodedString();
                                if (!searchOnly) {
                                    context1.setHeader(bindingType, arg, calleeName, extractedClientName);
                                }
                            }
                        }
                        else {
                            MetricId remoteSpan = context1.threadContext.getTracker(bindingType.getName(), name, true);
                            if (remoteSpan != null) {
                                extractedClientName = remoteSpan.toEncodedString();
                                if (!searchOnly) {
                                    context1.setHeader(bindingType, arg, calleeName, extractedClientName);
                                }
                            }
                        }
                    }
                }
            }

            if (recording) {
                // The URI is extracted again only if the remote branch did not already produce
                // one, so the reflector is asked at most once per branch.
                if (extractedUri == null) {
                    request = context1.invokeRequest(bindingType, arg);
                    hooks = context1.getHooks(bindingType, false);
                    extractedUri = hooks.getRequestUri(false, request);
                    if (request != null) {
                        extractedUri = hooks.getRequestUri(false, request);
                    }
                    if (extractedUri == null) {
                        extractedUri = arg.toString();
                    }
                }

                // The value passed as the third argument of startSpan is the request method, not a
                // status, and it is read only when event recording is on and a request object was
                // found; otherwise it stays "<unknown>".
                statusCode = "<unknown>";
                if (request != null) {
                    if (eventRecording) {
                        statusCode = hooks.getRequestMethod(false, request);
                    }
                }

                // A URI without an http prefix gets the host prepended, for example host
                // "host:8080" with "api/items" gives "host:8080/api/items", with "/api" gives
                // "host:8080/api", and with "" gives "host:8080".
                if (arg0 != null && !extractedUri.startsWith("http")) {
                    // unknown protocol - assume we're missing host/port
                    Object host = arg0;
                    if (mode == MODE_START) {
                        host = hooks.getHandlerTargetHost(false, arg0);
                    }
                    else if (mode == MODE_REQUEST) {
                        host = hooks.getRouteTargetHost(false, arg0);
                    }
                    if (host != null) {
                        if (extractedUri.length() > 0 && ! extractedUri.startsWith("/")) {
                            extractedUri = host.toString() + "/" + extractedUri;
                        } else {
                            extractedUri = host.toString() + extractedUri;
                        }
                    }
                }

                // A null server name means the tracker does not want this request recorded, so no
                // span is started and only the client name is returned.
                final String serverName = tracker.remoteHeaderValue(context1, true, extractedUri);
                if (serverName != null) {
                    // The URI is attached to the span only when URL inclusion is enabled;
                    // otherwise the span carries just the server name.
                    final String uri = tracker.isIncludeUrl() ? extractedUri : null;

                    // The async path finishes spans through the instrumented consumer, so the span
                    // is returned to the caller rather than stored in the thread context.
                    if (!searchOnly) {
                        RequestSpan callback;
                        if (extractedClientName == null) {
                            callback = tracker.startSpan(serverName, uri, statusCode);
                        }
                        else {
                            callback = tracker.startSpan(serverName, uri, statusCode, extractedClientName);
                        }
                        context1.threadContext.fillFromDescriptor(commandSpan, callback, 32768);
                        return callback;
                    }

                    // The search-only path starts its span without the client name and parks it in
                    // the thread's context, where completeResponse, completeWithoutProxy or
                    // abortResponse later take it out.
                    RequestSpan callback = tracker.startSpan(serverName, uri, statusCode);
                    context1.threadContext.fillFromDescriptor(commandSpan, callback, 32768);
                    context1.callback = callback;
                }
            }
            return extractedClientName;
        }
        return null;
    }

    // context1 is the host source and context0 is the request, matching rememberPending's argument
    // order.
    public void onExecuteStart(Class bindingType, Object context0, Object context1) {
        rememberPending(bindingType, "doExecute", context1, context0);
    }

    // track remote and save it
    public void onExecuteEnd(Class bindingType, Object context0, Object context1) {
        // Unlike rememberPending, this also writes the header straight onto the request context0
        // and remembers the value for restorePending.
        if (context0 != null) {
            HookContext context = getContext();
            String extractedUri = (String)track(true, bindingType, "doExecute", context1, MODE_NONE, context0, context);
            if (extractedUri != null) {
                context.requestPath = extractedUri;
                context.setHeader(bindingType, context0, calleeName, extractedUri);
            }
        }
    }

    public void onReturnValue(Object context0, Class bindingType) {
        completeResponse(context0, bindingType);
    }

    // The span is removed from the context before it is used, so a second return hook on the same
    // thread finds nothing and cannot finish it twice.
    private void completeResponse(Object context0, Class bindingType) {
        final HookContext context = getContext();
        context.requestPath = null;
        final RequestSpan callback = context.callback;

        if (callback != null) {
            context.callback = null;
            if (context0 != null) {
                Object proxy = null;

                // HttpClient may return its response proxy class itself or a JDK dynamic proxy,
                // whose handler class is then checked; only these two forms are used to read the
                // status code and the underlying response.
                final String className = context0.getClass().getName();
                if (className.equals("org.apache.http.impl.execchain.HttpResponseProxy")) {
                    proxy = context0;
                }
                else if (className.startsWith("com.sun.proxy.") || className.startsWith("jdk.proxy")){
                    try {
                        // Proxy.getInvocationHandler throws IllegalArgumentException for a class
                        // that merely looks like a proxy by name, which the catch below absorbs.
                        final InvocationHandler handler = Proxy.getInvocationHandler(context0);
                        if (handler != null && handler.getClass().getName().equals("org.apache.http.impl.execchain.ResponseProxyHandler")) {
                            proxy = handler;
                        }
                    } catch (Throwable e) {
                        // not a proxy whose handler can be inspected
                    }
                }

                if (proxy != null) {
                    callback.setStatusCode(context.getStatusCode(proxy.getClass(), context0));

                    // With deferred completion the span is finished later by removeTracked, when
                    // the underlying response is seen again; if no response can be read from the
                    // proxy, the span is bound at once instead.
                    if (tracker.isDeferredCompletion()) {
                        Object response = context.getResponse(bindingType, proxy);
                        if (response != null) {
                            payloadMap.put(response, callback);
                        }
                        else {
                            tracker.bindSpan(context.threadContext, callback);
                        }
                    } else {
                        tracker.bindSpan(context.threadContext, callback);
                    }
                }
            }
        }
    }

    public void onThrowable(Throwable context0, Class bindingType) {
        abortResponse(context0);
    }

    // Clears the pending path and span before reporting the error, so a later return hook on the
    // same thread does not report this request again.
    private void abortResponse(Throwable context0) {
        final HookContext context = getContext();
        context.requestPath = null;
        final RequestSpan state = context.callback;
        if (state != null) {
            context.callback = null;
            tracker.onError(context0, state);
        }
    }

    public void onExecuteWithRequest(Class bindingType, Object context0, Object context1, Object context2) {
        rememberPending(bindingType, "doExecute", context1, context2);
    }

    // Skips the call when the request is null; otherwise it tracks in search-only mode and
    // remembers a non-null client name in requestPath for restorePending.
    private void rememberPending(Class bindingType, String name, Object context1, Object context2) {
        if (context2 != null) {
            HookContext context = getContext();
            String name0 = (String)track(true, bindingType, name, context1, MODE_NONE, context2, context);
            if (name0 != null) {
                context.requestPath = name0;
            }
        }
    }

    public void onReturnValueDone(Object context0, Class bindingType) {
        completeResponse(context0, bindingType);
    }

    public void onThrowableDone(Throwable context0, Class bindingType) {
        abortResponse(context0);
    }

    public void onExecuteDefault(Class bindingType, Object context0, Object context1, Object context2) {
        rememberPending(bindingType, "doExecute", context1, context2);
    }

    public void onResponseDone(Object context0, Class bindingType) {
        completeWithoutProxy(context0, bindingType);
    }

    public void onErrorAfterExec(Throwable context0, Class bindingType) {
        onThrowableDone(context0, bindingType);
    }

    public void onExecuteAlt(Class bindingType, Object context0, Object context1, Object context2) {
        rememberPending(bindingType, "execute", context1, context2);
    }

    // Same steps as completeResponse, but the response is used directly for the status code, and
    // the managed entity, not the response, becomes the payloadMap key.
    public void completeWithoutProxy(Object response, Class bindingType) {
        final HookContext context = getContext();
        context.requestPath = null;
        final RequestSpan callback = context.callback;
        if (callback != null) {
            context.callback = null;
            if (response != null) {
                callback.setStatusCode(context.getStatusCode(response.getClass(), response));
                if (tracker.isDeferredCompletion()) {
                    Object proxy = context.getManagedEntity(bindingType, response);
                    if (proxy != null) {
                        payloadMap.put(proxy, callback);
                    }
                    else {
                        tracker.bindSpan(context.threadContext, callback);
                    }
                } else {
                    tracker.bindSpan(context.threadContext, callback);
                }
            }
        }
    }

    public void onErrorDone(Throwable context0, Class bindingType) {
        onThrowableDone(context0, bindingType);
    }

    public void restorePendingCall(Object context0, Class bindingType) {
        restorePending(context0, bindingType);
    }

    // Applies the header value saved by an earlier execute hook on this thread to the given
    // request object, so a request object created after that hook also carries it; nothing happens
    // once requestPath has been cleared.
    private void restorePending(Object context0, Class bindingType) {
        if (context0 != null) {
            HookContext context = getContext();
            String name = context.requestPath;
            if (name != null) {
                context.setHeader(bindingType, context0, calleeName, name);
            }
        }
    }

    public void restorePendingAlt(Class bindingType, Object context0, Object context1) {
        restorePending(context1, bindingType);
    }

    public void onFinishAlt(Class bindingType, Object context0, Object context1) {
        removeTracked(context1);
    }

    public void onFinishAlt2(Class bindingType, Object context0, Object context1) {
        removeTracked(context1);
    }

    // Finishes a span deferred by completeResponse or completeWithoutProxy; the remove makes sure
    // a response seen twice finishes its span only once. The null thread context means the span is
    // bound without a thread frame.
    private void removeTracked(Object response) {
        if (recording) {
            if (tracker.isDeferredCompletion()) {
                RequestSpan state = (RequestSpan)payloadMap.remove(response);
                if (state != null) {
                    tracker.bindSpan(null, state);
                }
            }
        }
    }

    // Replaces context1 with the reflector's wrapper of class context3 when tracking is active. A
    // null wrapper or any thrown error leaves the original object in use, after handleThrowable
    // has been given the error.
    public Object wrapResult(Class bindingType, Object context0, Object context1, Class context3) throws Throwable {
        if (context1 != null && (recording || isRemoteTracking())) {
            try {
                HookContext context = getContext();
                ApacheHttpAsyncReflector hooks = context.getHooks(bindingType, false);
                Object toReturn = hooks.wrapWithClass(context1, context3);
                if (toReturn == null) {
                    return context1;
                }
                return toReturn;
            }
            catch(Throwable e) {
                handleThrowable(e);
            }
        }
        return context1;
    }
    
    // Only consumers that are InstrumentedObject can hold the per-exchange span and header memo,
    // so other consumers are ignored.
    public void onStartAsync(Class bindingType, Object context0, Object context1) {
        if ((recording || isRemoteTracking()) && context0 != null && context1 instanceof InstrumentedObject) {
            final InstrumentedObject instrumentedObject = (InstrumentedObject)context1;
            trackPrepared(bindingType, "start", null, context0, MODE_START, instrumentedObject);
        }
    }
    
    // The consumer is found through the exchange handler context1, and context2 supplies the
    // handler target host; the header target is not known yet, so trackPrepared looks it up.
    public void onPrepare(Class bindingType, Object context0, Object context1, Object context2) {
        if (context1 != null && (recording || isRemoteTracking())) {
            final HookContext context = getContext();
            final Object responseBody = context.getResponseBody(bindingType, context1);
            if (responseBody instanceof InstrumentedObject) {
                final InstrumentedObject instrumentedObject = (InstrumentedObject)responseBody;
                trackPrepared(bindingType, "prepareRequest", null, context2, MODE_START, instrumentedObject);
            }
        }
    }
    
    // Here the request wrapper context1 is already known and becomes the header target, while
    // context0 supplies the route target host.
    public void onPrepareAlt(Class bindingType, Object context0, Object context1) {
        if (context1 != null && context0 != null && (recording || isRemoteTracking())) {
            final HookContext context = getContext();
            final Object responseBody = context.getResponseBody(bindingType, context0);
            if (responseBody instanceof InstrumentedObject) {
                final InstrumentedObject instrumentedObject = (InstrumentedObject)responseBody;
                trackPrepared(bindingType, "prepareRequest", context1, context0, MODE_REQUEST, instrumentedObject);
            }
        }
    }

    // The data string on the consumer works as a memo for one exchange: null means not yet
    // tracked, NO_TRACKING means nothing to send, and any other value is a header value to apply
    // again to each later request of the same exchange. Only the first call starts a span.
    private void trackPrepared(Class bindingType, String name, Object context1, Object context2, int mode, InstrumentedObject instrumentedObject) {
        final HookContext context = getContext();
        final String existing = (String) instrumentedObject.__ejt_getData();
        if (existing != null) {
            // reference comparison against the sentinel value
            if (existing != NO_TRACKING) {
                if (context1 == null) {
                    // first hook in the chain, so we do not yet have an argument
                    context1 = context.getHeaders(bindingType, context2);
                }
                if (context1 != null) {
                    context.setHeader(bindingType, context1, calleeName, existing);
                }
            }
        }
        else {
            if (context1 == null) {
                // first hook in the chain, so we do not yet have an argument
                context1 = context.getHeaders(bindingType, context2);
            }
            if (context1 != null) {
                // Here track is not search-only, so it writes the header itself and returns either
                // a RequestSpan or a String.
                Object callback2 = track(false, bindingType, name, context2, mode, context1, getContext());
                String name1 = NO_TRACKING;
                RequestSpan state = null;
                // ApacheResponseState is checked before RequestSpan because it is a subclass; its
                // uri becomes the memo value, a plain span keeps NO_TRACKING, and a bare String is
                // stored as the memo value.
                if (callback2 instanceof ApacheResponseState) {
                    ApacheResponseState state2 = (ApacheResponseState)callback2;
                    state = state2;
                    name1 = state2.uri;
                }
                else if (callback2 instanceof RequestSpan) {
                    state = (RequestSpan)callback2;
                }
                else if (callback2 instanceof String) {
                    name1 = (String)callback2;
                }
                // The payload is set even when it is null, and the data is always set to a
                // non-null value, which marks the consumer as tracked so later hooks only write
                // headers.
                instrumentedObject.__ejt_setPayload(state);
                instrumentedObject.__ejt_setData(name1);
            }
        }
    }
 
    // The consumer is reached through the reflector from context0 here, while onExceptionDone
    // receives the instrumented object itself.
    public void onExceptionReturn(Class bindingType, Object context0, Exception context1) {
        if (recording && context0 != null && context1 != null) {
            final HookContext context = getContext();
            final Object requestBody = context.getRequestBody(bindingType, context0);
            if (requestBody instanceof InstrumentedObject) {
                finishWithException(context1, (InstrumentedObject)requestBody);
            }
        }
    }
    
    public void onExceptionDone(Class bindingType, Object context0, Exception context1) {
        if (recording && context1 != null) {
            InstrumentedObject instrumentedObject = (InstrumentedObject)context0;
            finishWithException(context1, instrumentedObject);
        }
    }
    
    // Clears the payload before reporting, so a later result or completion hook finds no span and
    // does not finish the request a second time.
    private void finishWithException(Exception context0, InstrumentedObject instrumentedObject) {
        RequestSpan state = (RequestSpan)instrumentedObject.__ejt_getPayload();
        if (state != null) {
            instrumentedObject.__ejt_setPayload(null);
            tracker.onError(context0, state);
        }
    }

    // Runs only with deferred completion, the case in which onAsyncResult left the span in place
    // after setting its status code.
    public void onAsyncComplete(Class bindingType, Object context0) {
        if (recording && tracker.isDeferredCompletion()) {
            final InstrumentedObject instrumentedObject = (InstrumentedObject)context0;
            final RequestSpan state = (RequestSpan)instrumentedObject.__ejt_getPayload();
            if (state != null) {
                instrumentedObject.__ejt_setPayload(null);
                tracker.bindSpan(null, state);
            }
        }
    }
    
    // The status code is always set here, but without deferred completion the span is also
    // finished and cleared at once; otherwise onAsyncComplete finishes it.
    public void onAsyncResult(Class bindingType, Object context0, Object context1) {
        if (recording && context1 != null) {
            final InstrumentedObject instrumentedObject = (InstrumentedObject)context0;
            final RequestSpan state = (RequestSpan)instrumentedObject.__ejt_getPayload();
            if (state != null) {
                final HookContext context = getContext();
                state.setStatusCode(context.getStatusCode(bindingType, context1));
                if (!tracker.isDeferredCompletion()) {
                    instrumentedObject.__ejt_setPayload(null);
                    tracker.bindSpan(null, state);
                }
            }
        }
    }
    
    // Captures the calling thread's frame and wraps the task in a ContextRunnable so that work run
    // elsewhere sees that frame; the original runnable is returned when tracking is off or no
    // frame is captured.
    public Runnable wrapRunnable(Class bindingType, Runnable context0) {
        if (context0 != null) {
            final boolean event = recording;
            final boolean span = isRemoteTracking();
            if (event || span) {
                final HookContext context = getContext();
                final SpanHandle parentContext = context.threadContext.captureFrame(span, event, 32768);
                if (parentContext != null) {
                    return new ContextRunnable(parentContext, context0);
                }
            }
        }
        return context0;
    }

    // A RequestSpan that also keeps the request URI; trackPrepared stores that uri as the value to
    // send again for the rest of the exchange.
    public static class ApacheResponseState extends HttpUrlConnectionTracker.RequestSpan {
        public final String uri;

        public ApacheResponseState(ProbeContext ctx, String event, String message, String serverName, String uri) {
            super(ctx, event, message, serverName);
            this.uri = uri;
        }
    }
}
