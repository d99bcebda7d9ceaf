/*
 * Tracks outgoing HTTP requests made through HttpURLConnection, the JDK HttpClient, OkHttp 3 and
 * Jersey or CXF async clients, turning each into a RequestSpan and, when remote tracking is on,
 * adding a correlation header named by headerName. getInterceptionMethods lists the library
 * methods to intercept, and the public handler methods below receive those calls. The handlers
 * share a per-thread HookContext from currentState(): one handler stores a span, URL, captured
 * context or ClientContext there, and a later handler on the same thread takes it and clears it.
 * Spans that finish on another thread are handed over through pendingRequests, ResultCallback
 * listeners or wrapped Runnables and Callables. Subclasses supply naming, filtering and the span
 * start, finish and bind steps.
 */
package com.torrenex.agent.base.apachehttp;

import com.torrenex.agent.base.AgentBridge;
import com.torrenex.agent.base.PlatformSelector;
import com.torrenex.agent.base.ThreadContext;
import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.base.interception.MetaData;
import com.torrenex.agent.base.interception.Unit;
import com.torrenex.agent.base.interception.ValueKind;
import com.torrenex.agent.base.flags.BaseInterceptor;
import com.torrenex.agent.base.flags.ErrorReporter;
import com.torrenex.agent.base.flags.InvocationInfo;
import com.torrenex.agent.base.flags.MetricId;
import com.torrenex.agent.base.probe.SpanHandle;
import com.torrenex.agent.base.support.Hook;
import com.torrenex.agent.base.support.Hooks;
import com.torrenex.agent.base.support.JvmType;
import com.torrenex.agent.base.support.Target;
import com.torrenex.agent.base.support.Targets;
import com.torrenex.agent.base.shared.proxy.InstrumentedObject;
import com.torrenex.agent.base.calltree.ProbeDescriptor;
import com.torrenex.agent.base.metrics.Metric;
import com.torrenex.agent.base.interception2.AbstractInterceptor;
import com.torrenex.agent.base.interception2.AbstractRecorder;
import com.torrenex.agent.base.interception2.ProbeContext;
import com.torrenex.agent.base.util.AgentFlags;
import com.torrenex.agent.base.util.ResultCallback;
import com.torrenex.agent.base.util.InterceptionDefinition;
import com.torrenex.agent.base.util.reflect.ReflectionUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.Nullable;

/**
 * Abstract interceptor whose subclasses decide how a URL becomes a span name, whether a header
 * goes out, and how spans are started, finished and bound. The annotations name further
 * interception targets and a hook that the base machinery reads. Two helper trackers, urlTracker
 * and clientTracker, are built in the constructor and get every recording, tracking, context and
 * recorder change that this class gets.
 */
@Targets(value = {
	@Target(name = "okStreamAllocRelease", parameterTypes = JvmType.OBJECT),
	@Target(name = "okInit", index = 0, parameterTypes = JvmType.OBJECT),
	@Target(name = "jaxSubmit", index = 0, parameterTypes = JvmType.CALLABLE),
	@Target(name = "jaxSupplyAsync", index = 0, parameterTypes = JvmType.OBJECT)
})
@Hooks(value = @Hook(name = "urlGetInputStream", priority = 66816))
public abstract class HttpUrlConnectionTracker extends BaseInterceptor {
	public static final String WS_CS_HEADER = "x-ejt-ws-cs";
	public static final String PWS_HEADER = "x-ejt-pws";

	// Used as an identity marker as well as a value: onRequestMethod stores this exact instance
	// when no header was found, and trackConnection compares against it with != to skip re-setting
	// the header.
	private static final String EMPTY_STRING = "";
	private static final String IBM_HTTPS_CLIENT_CLASS = "com/ibm/net/ssl/www2/protocol/https/c";
	public static final String HTTP_URL_CONNECTION_CLASS = "sun/net/www/protocol/http/HttpURLConnection";
	private static final String HTTP_CLIENT_CLASS = "sun.net.www.http.HttpClient";
	private static final String HTTPS_CLIENT_CLASS = "sun.net.www.protocol.https.HttpsClient";
	private static final int HTTP_OK = 200;
	
	// Column keys passed to addColumn in addMetrics, one for each outcome rate column.
	protected static final String COMPLETED_KEY = "rc";
	protected static final String HTTP_ERRORS_KEY = "rh";
	protected static final String EXCEPTIONS_KEY = "re";
	
	// Outcome codes returned by RequestSpan.getOutcome and passed to finishSpanWith. Their values
	// 0, 1 and 2 are the indices of "Completed", "HTTP error" and "Exception" in the values array
	// set in getMetaData.
	public static final int RESULT_OK = 0;
	public static final int RESULT_HTTP_ERROR = 1;
	public static final int RESULT_EXCEPTION = 2;
	
	static final String OKHTTP3_LISTENER_CLASS = "com/perfino/agent/base/callee/OkHttp3EventListener";
	
	// Column titles registered in addMetrics; AVG_DURATION_METRIC is also used as the category
	// name.
	public static final String REQUESTS_METRIC = "Requests";
	public static final String COMPLETED_METRIC = "Completed";
	public static final String HTTP_ERRORS_METRIC = "HTTP errors";
	public static final String EXCEPTIONS_METRIC = "Exceptions";
	public static final String AVG_DURATION_METRIC = "Average Completed Request Duration";

	// Attribute names typed in getMetaData, in the same order as the three values returned by
	// RequestSpan.getValues.
	public static final String STATUS_CODE_ATTR = "Status Code";
	public static final String METHOD_ATTR = "Method";
	public static final String THROWABLE_ATTR = "Throwable";
	
	public static final String HTTP_ERROR_ATTR = "HTTP error";
	
	// Metric for one HTTP request, holding the URL, the request method as operation, the status
	// code and an error text; the last two decide the outcome reported by getOutcome.
	public static class RequestSpan extends Metric {
		/**
		 * Written by completionListener.onError after the span has already been finished as an
		 * error. onSendError then sees this value and does not finish the same span a second time.
		 */
		public static final int UNSET_STATUS = -100;
		
		public final String url;
		private String operation;
		/**
		 * Volatile because the status is set from completion callbacks that can run on a thread
		 * other than the one that reads it when binding.
		 */
		private volatile int statusCode;
		/**
		 * Null until recordError runs; once set, getOutcome reports an exception whatever the
		 * status code is.
		 */
		private String errorMessage;
		
		public RequestSpan(ProbeContext context, String name, String url, String operation) {
			super(context, name);
			this.url = url;
			this.operation = operation;
		}

		@Override
		public int getKind() {
			return -21;
		}

		public void setStatusCode(int statusCode) {
			this.statusCode = statusCode;
		}
		
		public int getStatusCode() {
			return statusCode;
		}
		
		/**
		 * A null throwable is stored as "<Unknown>". A CompletionException is unwrapped one level
		 * so the cause is reported rather than the async wrapper. If toString itself throws, the
		 * class name is kept instead, so recording an error does not raise a new one.
		 */
		public void recordError(Throwable throwable) {
			if (throwable == null) {
				errorMessage = "<Unknown>";
			} else {
				if (throwable.getClass().getName().equals("java.util.concurrent.CompletionException")) {
					throwable = throwable.getCause();
				}
				try {
					errorMessage = throwable.toString();
				} catch (Throwable ex) {
					errorMessage = throwable.getClass().getName();
				}
			}
		}

		/**
		 * Returns status code, method and error text in the order of the attributes declared in
		 * getMetaData; statusCode is boxed and errorMessage may be null.
		 */
		public Object[] getValues() {
			return new Object[] { Integer.valueOf(statusCode), operation, errorMessage };
		}

		/**
		 * An error beats the status code. With no error, a status of 404 gives RESULT_HTTP_ERROR
		 * (1) and 200 gives RESULT_OK (0). A status of 500 with errorMessage set gives
		 * RESULT_EXCEPTION (2).
		 */
		public int getOutcome() {
			if (errorMessage != null) {
				return RESULT_EXCEPTION;
			}
			if (statusCode >= 400) {
				return RESULT_HTTP_ERROR;
			}
			return RESULT_OK;
		}

		public void setOperation(String operation) {
			this.operation = operation;
		}
	}
	
	// When true, URL strings are kept in state.hostName and passed to shouldContinueRemote before
	// a correlation header is added.
	public abstract boolean isUrlTracking();
	public abstract boolean isHttpTracking();

	// Decides per URL whether the correlation header goes out. If it returns false, startRequest
	// builds no ClientContext and onPayloadStart stores null data, so no header follows for that
	// request.
	public abstract boolean shouldContinueRemote(HookContext context, boolean http2, String url);
	// recordInput uses its result as the span name for OkHttp requests; a null result means no
	// span is started.
	public abstract String remoteHeaderValue(HookContext context, boolean http2, String url);
	
	// A null name means the request gets no span in startUrlSpan; nameForUri plays the same role
	// for the JDK HttpClient in startRequest.
	public abstract String nameForUrl(HookContext context, boolean http2, String url, URL urlObject);
	public abstract String nameForUri(HookContext context, boolean http2, URI uri);
	
	// Selects between two completion schemes for HttpURLConnection. When deferred, a
	// PendingRequest is keyed by the intercepted client object and finished when the connection is
	// found not reused. Otherwise the RequestSpan is keyed by the HttpURLConnection and finished
	// from the response handlers.
	public abstract boolean isDeferredCompletion();
	public abstract boolean isIncludeUrl();
	
	// Creates the span for a request; the callers here pass a name, the URL only when isIncludeUrl
	// is true, and the method string.
	public abstract RequestSpan startSpan(String method, String url, String operation, String upstreamMetricName);
	public abstract RequestSpan startSpan(String name, String url, String operation);
	
	// finishSpan is called first on every error path in onError; finishSpanWith then follows with
	// an outcome only when eventRecording is set. bindSpan gets either the current thread's
	// context or null when it runs from a completion callback.
	protected abstract void finishSpan(RequestSpan span);
	protected abstract void finishSpanWith(RequestSpan span, int eventKey);
	protected abstract void bindSpan(@Nullable AgentBridge bridge, RequestSpan span);
	
	// Builds the two listeners for JDK HttpClient requests, the shared pending map and the two
	// helper trackers. The helpers get the static threadState and the same pendingRequests map, so
	// all three work on one set of per-thread and pending data.
	protected HttpUrlConnectionTracker(boolean trackingFlag, String headerName) {
		super(trackingFlag);
		this.headerName = headerName;
		// Listener used for sendAsync: on a result it stores the status passed as id and binds the
		// span with a null bridge. It does this only while recording is on, because it runs when
		// the response arrives, possibly on another thread.
		completionListener = new ResultCallback<RequestSpan>() {
			@Override
			public void onResult(RequestSpan result, Object id) {
				if (recording) {
					result.setStatusCode((Integer) id);
					bindSpan(null, result);
				}
			}

			@Override
			public void onError(RequestSpan result, Throwable error) {
				HttpUrlConnectionTracker.this.onError(error, result);
				// Runs after the span has been finished as an error, so the marker tells
				// onSendError that this span is already done.
				result.setStatusCode(RequestSpan.UNSET_STATUS);
			}
		};
		// send's calling thread waits for the response and binds the span itself (onSendFinished), so
		// the request lands in that thread's transaction; on the client's thread only the status is kept.
		sendListener = new ResultCallback<RequestSpan>() {
			@Override
			public void onResult(RequestSpan result, Object id) {
				result.setStatusCode((Integer) id);
			}

			@Override
			public void onError(RequestSpan result, Throwable error) {
				// Errors go through the same path as async errors, including the UNSET_STATUS
				// marker.
				completionListener.onError(result, error);
			}
		};
		// Holds requests that have left the thread that started them: HttpURLConnection or client
		// object to RequestSpan or PendingRequest. It is shared with urlTracker and clientTracker
		// and is safe to use from several threads because it is a ConcurrentMap.
		pendingRequests = new com.torrenex.agent.base.util.collections.primitive.MapBuilder().initialCapacity(16).weakKeys().build();
		urlTracker = new ApacheHttpInterceptor(trackingFlag, headerName, threadState, pendingRequests, this);
		clientTracker = new Apache5Advice(trackingFlag, headerName, threadState, pendingRequests, this);
	}

	// Describes the probe: an outcome value list, the three typed attributes and the metric
	// columns from addMetrics, collapsed and always shown.
	@Override
	public MetaData getMetaData() {
		ProbeDescriptor probe = (ProbeDescriptor) MetaData.create("HTTP Requests") //
		.setVisible(true).setRequired(true).setEditable(true).setSortable(false);
		// Index order matches RESULT_OK, RESULT_HTTP_ERROR and RESULT_EXCEPTION, so an outcome
		// code selects its label.
		probe.setValues(new String[]{"Completed", "HTTP error", "Exception"});
		probe.setType(STATUS_CODE_ATTR, ValueKind.INT);
		probe.setType(METHOD_ATTR, ValueKind.INTERNED_STRING);
		probe.addMetaAttributeFlagged(THROWABLE_ATTR, ValueKind.STRING, true);
		addMetrics(probe);
		probe.setCollapsed(true);
		probe.setAlwaysShown(true);
		return probe;
	}
	
	// Protected so that subclasses can register other columns; the rate columns use the short keys
	// defined above and the duration column uses "at".
	protected void addMetrics(ProbeDescriptor probe) {
		probe.addBooleanColumn(REQUESTS_METRIC, true);
		probe.addColumn(COMPLETED_METRIC, Unit.PER_SECOND, 0, COMPLETED_KEY, true);
		probe.addColumn(HTTP_ERRORS_METRIC, Unit.PER_SECOND, 0, HTTP_ERRORS_KEY, true);
		probe.addColumn(EXCEPTIONS_METRIC, Unit.PER_SECOND, 0, EXCEPTIONS_KEY, true);
		probe.setCategory(AVG_DURATION_METRIC);
		probe.addColumn(AVG_DURATION_METRIC, Unit.MICROSECONDS, 0, "at", true);
	}

	// sendListener only notes the status code on the client's thread, while completionListener
	// also binds the span there.
	private final ResultCallback<RequestSpan> completionListener;
	private final ResultCallback<RequestSpan> sendListener;
	// Static, so every tracker instance and both helper trackers see the same HookContext on a
	// given thread. initialValue creates one lazily on first get.
	private static final ThreadLocal<HookContext> threadState = new ThreadLocal<HookContext>() {
        protected HookContext createContext() {
            // Static: one context per thread for all trackers, so it belongs to none of them.
            return new HookContext(null);
        }

        @Override
        protected HookContext initialValue() {
            return createContext();
        }
    };
    // Name of the correlation header that is read, added or set on outgoing requests.
    private final String headerName;
    private final ConcurrentMap<Object, Object> pendingRequests;

    private final ApacheHttpInterceptor urlTracker;

	private final Apache5Advice clientTracker;

	// Builds the list of interception definitions for the current runtime. The numeric flags and
	// parameter or return indices are passed through unchanged to InterceptionDefinition.
	public InterceptionMethod[] getInterceptionMethods() {
		// j9 is true when neither the modular nor the legacy runtime flag is set.
		boolean j9 = (AgentFlags.isModularRuntime() || AgentFlags.isLegacyRuntime()) == false;
		String methodName = "urlNew";
		// With j9 false, the two HttpClient.New overloads that take a connection use urlNew and
		// report two return indices ({0, 4} for HTTP, {1, 6} for HTTPS). With j9 true they use
		// urlNewPrev and report only the first index.
		int[] httpResultIndex = { 0, 4 };
		int[] httpsResultIndex = { 1, 6 };
		if (j9) {
			methodName = "urlNewPrev";
			httpResultIndex = new int[] { 0 };
			httpsResultIndex = new int[] { 1 };
		}
		// Definitions needed on every runtime: the JDK HttpClient exchange, redirect and
		// authentication request factories, the HttpClient.New factories, Jersey async submission
		// and CXF async response handling.
		InterceptionMethod[] methods = new InterceptionMethod[] {
		    new InterceptionDefinition( //
		    	"jdk.internal.net.http.MultiExchange", //
			    "<init>", //
			    "(Ljava/net/http/HttpRequest;Ljdk/internal/net/http/HttpRequestImpl;Ljdk/internal/net/http/HttpClientImpl;Ljava/net/http/HttpResponse$BodyHandler;Ljava/net/http/HttpResponse$PushPromiseHandler;Ljava/security/AccessControlContext;)V", //
			    14336) //
		        .setTargetMethodName("javaMultiExchangeInit") //
		        .setEnterParameterIndices(new int[] { 0, 1 }), //
		    new InterceptionDefinition( //
		    	"jdk/internal/net/http/HttpRequestImpl", //
			    "newInstanceForRedirection", //
			    "(Ljava/net/URI;Ljava/lang/String;Ljdk/internal/net/http/HttpRequestImpl;)Ljdk/internal/net/http/HttpRequestImpl;", //
			    5120) //
		        .setTargetMethodName("javaNewRequest") //
		        .setReturnParameterIndices(new int[] { 2 }), //
		    new InterceptionDefinition( //
		    	"jdk/internal/net/http/HttpRequestImpl", //
			    "newInstanceForRedirection", //
			    "(Ljava/net/URI;Ljava/lang/String;Ljdk/internal/net/http/HttpRequestImpl;Z)Ljdk/internal/net/http/HttpRequestImpl;", //
			    5120) //
		        .setTargetMethodName("javaNewRequest") //
		        .setReturnParameterIndices(new int[] { 2 }), //
		    new InterceptionDefinition( //
		    	"jdk/internal/net/http/HttpRequestImpl", //
			    "newInstanceForAuthentication", //
			    "(Ljdk/internal/net/http/HttpRequestImpl;)Ljdk/internal/net/http/HttpRequestImpl;", //
			    5120) //
		        .setTargetMethodName("javaNewRequest") //
		        .setReturnParameterIndices(new int[] { 0 }), //
			new InterceptionDefinition( //
				"sun.net.www.http.HttpClient", //
				"New", //
				"(Ljava/net/URL;Ljava/net/Proxy;IZLsun/net/www/protocol/http/HttpURLConnection;)Lsun/net/www/http/HttpClient;", //
				134217728) //
		        .setTargetMethodName(methodName) //
		        .setEnterParameterIndices(new int[] { 0 }) //
		        .setReturnParameterIndices(httpResultIndex), //
			new InterceptionDefinition( //
				HTTPS_CLIENT_CLASS, //
				"New", //
				"(Ljavax/net/ssl/SSLSocketFactory;Ljava/net/URL;Ljavax/net/ssl/HostnameVerifier;Ljava/net/Proxy;ZILsun/net/www/protocol/http/HttpURLConnection;)Lsun/net/www/http/HttpClient;", //
				134217728) //
		        .setTargetMethodName(methodName) //
		        .setEnterParameterIndices(new int[] { 1 }) //
		        .setReturnParameterIndices(httpsResultIndex), //
			new InterceptionDefinition( //
			    IBM_HTTPS_CLIENT_CLASS, //
			    "a", //
			    "(Ljavax/net/ssl/SSLSocketFactory;Ljava/net/URL;Ljavax/net/ssl/HostnameVerifier;Ljava/net/Proxy;ZILsun/net/www/protocol/http/HttpURLConnection;)Lsun/net/www/http/HttpClient;", //
			    134217728) //
		        .setTargetMethodName(methodName) //
		        .setEnterParameterIndices(new int[] { 1 }) //
		        .setReturnParameterIndices(httpsResultIndex), //
		    new InterceptionDefinition( //
			    	"org.glassfish.jersey.client.ClientRuntime", //
			    	"createRunnableForAsyncProcessing", //
			    	"(Lorg/glassfish/jersey/client/ClientRequest;Lorg/glassfish/jersey/client/ResponseCallback;)Ljava/lang/Runnable;", //
			    	268443648) //
		    		.setTargetMethodName("jerseyAsync") //
		    		.setParameterNames(new String[] { "connector" }) //
		    		.setExitIndex(200),
		    new InterceptionDefinition( //
			    	"org.glassfish.jersey.client.ClientRuntime", //
			    	"submit", //
			    	"(Ljava/util/concurrent/ExecutorService;Ljava/lang/Runnable;)Ljava/util/concurrent/Future;", //
			    	14336) //
		    		.setTargetMethodName("jerseyAsyncSubmit") //
		    		.setParameterNames(new String[] { "connector" }) //
		    		.setEnterParameterIndices(new int[] { 1 }) //
		    		.useMethodId(1) //
		    		.setExitIndex(200),
		    new InterceptionDefinition( //
	    			"org.apache.cxf.transport.http.URLConnectionHTTPConduit$URLConnectionWrappedOutputStream", //
	    			"handleResponseAsync", //
	     			"()V", //
	    			24576) //
		    		.setTargetMethodName("cxfHandleResponseAsync")
		};
		// The older HttpClient.New overloads without a connection argument, and the connection
		// methods that lead to them, are added only when j9 is true or interception is active.
		// httpsAccessClass picks the HTTPS connection class by runtime.
		if (j9 || AbstractInterceptor.isInterceptionActive()) {
			String httpsAccessClass = AgentFlags.isIbmRuntime() ? "com/ibm/net/ssl/www2/protocol/https/d" : "sun.net.www.protocol.https.AbstractDelegateHttpsURLConnection";
			InterceptionMethod[] java8Methods = new InterceptionMethod[] {
					new InterceptionDefinition( //
						"sun.net.www.http.HttpClient", //
						"New", //
						"(Ljava/net/URL;Ljava/net/Proxy;IZ)Lsun/net/www/http/HttpClient;", //
						134217728) //
				        .setTargetMethodName("urlNewPrev") //
				        .setEnterParameterIndices(new int[] { 0 }) //
				        .setReturnParameterIndices(new int[] { 0 }), //
					new InterceptionDefinition( //
						HTTPS_CLIENT_CLASS, //
						"New", //
						"(Ljavax/net/ssl/SSLSocketFactory;Ljava/net/URL;Ljavax/net/ssl/HostnameVerifier;Ljava/net/Proxy;ZI)Lsun/net/www/http/HttpClient;", //
						134217728) //
				        .setTargetMethodName("urlNewPrev") //
				        .setEnterParameterIndices(new int[] { 1 }) //
				        .setReturnParameterIndices(new int[] { 1 }), //
					new InterceptionDefinition( //
						IBM_HTTPS_CLIENT_CLASS, //
						"a", //
						"(Ljavax/net/ssl/SSLSocketFactory;Ljava/net/URL;Ljavax/net/ssl/HostnameVerifier;Ljava/net/Proxy;ZI)Lsun/net/www/http/HttpClient;", //
						134217728) //
				        .setTargetMethodName("urlNewPrev") //
				        .setEnterParameterIndices(new int[] { 1 }) //
				        .setReturnParameterIndices(new int[] { 1 }), //
					new InterceptionDefinition( //
						HTTP_URL_CONNECTION_CLASS, //
						"getNewHttpClient", //
						"(Ljava/net/URL;Ljava/net/Proxy;I)Lsun/net/www/http/HttpClient;", //
						24832) //
							.setTargetMethodName("urlNewPrevOuter"), //
					new InterceptionDefinition( //
						HTTP_URL_CONNECTION_CLASS, //
						"getNewHttpClient", //
						"(Ljava/net/URL;Ljava/net/Proxy;IZ)Lsun/net/www/http/HttpClient;", //
						24832) //
							.setTargetMethodName("urlNewPrevOuter"), //
					new InterceptionDefinition( //
						HTTP_URL_CONNECTION_CLASS, //
						"setNewClient", //
						"(Ljava/net/URL;Z)V", //
						24832) //
							.setTargetMethodName("urlNewPrevOuter"), //
					new InterceptionDefinition( //
							HTTP_URL_CONNECTION_CLASS, //
							"proxiedConnect", //
							"(Ljava/net/URL;Ljava/lang/String;IZ)V", //
							24832) //
								.setTargetMethodName("urlNewPrevOuter"), //
					new InterceptionDefinition( //
						httpsAccessClass, //
						"getNewHttpClient", //
						"(Ljava/net/URL;Ljava/net/Proxy;I)Lsun/net/www/http/HttpClient;", //
						24832) //
							.setTargetMethodName("urlNewPrevOuter"), //
					new InterceptionDefinition( //
						httpsAccessClass, //
						"getNewHttpClient", //
						"(Ljava/net/URL;Ljava/net/Proxy;IZ)Lsun/net/www/http/HttpClient;", //
						24832) //
							.setTargetMethodName("urlNewPrevOuter"), //
					new InterceptionDefinition( //
						httpsAccessClass, //
						"setNewClient", //
						"(Ljava/net/URL;Z)V", //
						24832) //
							.setTargetMethodName("urlNewPrevOuter"), //
					new InterceptionDefinition( //
						httpsAccessClass, //
						"proxiedConnect", //
						"(Ljava/net/URL;Ljava/lang/String;IZ)V", //
						24832) //
							.setTargetMethodName("urlNewPrevOuter"), //
			};
			methods = combine(methods, java8Methods);
		}
		// The redirect method has a different name and signature depending on j9, so the same
		// urlRedirect target is reached on either runtime.
		String followRedirect0Name = "followRedirect0";
		String followRedirect0Desc ="(Ljava/lang/String;ILjava/net/URL;)Z";
		if (j9) {
			followRedirect0Name = "followRedirect";
			followRedirect0Desc ="()Z";
		}
		// OkHttp call creation, response, event listener and header-writing methods, then JDK
		// HttpClient send and sendAsync, keep-alive cache and closeServer completion, redirect and
		// disconnect.
		InterceptionMethod[] okHttp3instrument = new InterceptionMethod[] {
			new InterceptionDefinition( //
				"okhttp3/RealCall", //
				"newRealCall", //
				"(Lokhttp3/OkHttpClient;Lokhttp3/Request;Z)Lokhttp3/RealCall;", //
				0) //
				.setTargetMethodName("okNewCall") //
				.setEnterParameterIndices(new int[] { 1 }),
			new InterceptionDefinition( //
				"okhttp3/RealCall", //
				"getResponseWithInterceptorChain", //
				"()Lokhttp3/Response;", //
				1024) //
				.setTargetMethodName("okGetResponse"),
			new InterceptionDefinition( //
				"okhttp3/RealCall$Companion", //
				"newRealCall", //
				"(Lokhttp3/OkHttpClient;Lokhttp3/Request;Z)Lokhttp3/RealCall;", //
				0) //
				.setTargetMethodName("okNewCall") //
				.setEnterParameterIndices(new int[] { 1 }),
			new InterceptionDefinition( //
				"okhttp3/internal/connection/RealCall", //
				"<init>", //
				"(Lokhttp3/OkHttpClient;Lokhttp3/Request;Z)V", //
				16384) //
				.setTargetMethodName("okInitCall") //
				.setEnterParameterIndices(new int[] { 1 }),
			new InterceptionDefinition( //
				"okhttp3/internal/connection/RealCall", //
				"getResponseWithInterceptorChain$okhttp", //
				"()Lokhttp3/Response;", //
				1024) //
				.setTargetMethodName("okGetResponse"),
			new InterceptionDefinition( //
				OKHTTP3_LISTENER_CLASS, //
				"callStart", //
				"(Lokhttp3/Call;)V", //
				6144) //
				.setTargetMethodName("okCallStart"),
			new InterceptionDefinition( //
				OKHTTP3_LISTENER_CLASS, //
				"responseHeadersEnd", //
				"(Lokhttp3/Call;Lokhttp3/Response;)V", //
				6144) //
				.setTargetMethodName("okCallResponse") //
				.setEnterParameterIndices(new int[] { 1 }),
			new InterceptionDefinition( //
				OKHTTP3_LISTENER_CLASS, //
				"callEnd", //
				"(Lokhttp3/Call;)V", //
				6144) //
				.setTargetMethodName("okCallEnd"),
			new InterceptionDefinition( //
				OKHTTP3_LISTENER_CLASS, //
				"callFailed", //
				"(Lokhttp3/Call;Ljava/io/IOException;)V", //
				6144) //
				.setTargetMethodName("okCallFailed") //
				.setEnterParameterIndices(new int[] { 1 }),
			new InterceptionDefinition( //
				OKHTTP3_LISTENER_CLASS, //
				"requestHeadersStart", //
				"(Lokhttp3/Call;)V", //
				6144) //
				.setTargetMethodName("okHeaderStart"),
			new InterceptionDefinition( //
				"okhttp3.internal.http1.Http1Codec", //
				"writeRequest", //
				"(Lokhttp3/Headers;Ljava/lang/String;)V", //
				6144) //
				.setTargetMethodName("okWriteHeaders") //
				.setEnterParameterIndices(new int[] { 0 }) //
				.useMethodId(0),
			new InterceptionDefinition( //
				"okhttp3.internal.http2.Http2Codec", //
				"http2HeadersList", //
				"(Lokhttp3/Request;)Ljava/util/List;", //
				5120) //
				.setTargetMethodName("okHttp2Headers"),
			new InterceptionDefinition( //
				"okhttp3.internal.http1.Http1ExchangeCodec", //
				"writeRequest", //
				"(Lokhttp3/Headers;Ljava/lang/String;)V", //
				6144) //
				.setTargetMethodName("okWriteHeaders") //
				.setEnterParameterIndices(new int[] { 0 }) //
				.useMethodId(0),
			new InterceptionDefinition( //
				"okhttp3.internal.http2.Http2ExchangeCodec", //
				"http2HeadersList", //
				"(Lokhttp3/Request;)Ljava/util/List;", //
				5120) //
				.setTargetMethodName("okHttp2Headers"),
			new InterceptionDefinition( //
					"okhttp3.internal.http2.Http2ExchangeCodec$Companion", //
					"http2HeadersList", //
					"(Lokhttp3/Request;)Ljava/util/List;", //
					5120) //
					.setTargetMethodName("okHttp2Headers"),
			new InterceptionDefinition( //
					"jdk.internal.net.http.HttpClientImpl", //
					"sendAsync", //
					"(Ljava/net/http/HttpRequest;Ljava/net/http/HttpResponse$BodyHandler;Ljava/net/http/HttpResponse$PushPromiseHandler;Ljava/util/concurrent/Executor;)Ljava/util/concurrent/CompletableFuture;", //
					268574720) //
					.setTargetMethodName("javaSendAsync") //
					.setEnterParameterIndices(new int[] { 0, 1 }).useMethodId(1),
			new InterceptionDefinition( //
					"jdk.internal.net.http.HttpClientImpl", //
					"send", //
					"(Ljava/net/http/HttpRequest;Ljava/net/http/HttpResponse$BodyHandler;)Ljava/net/http/HttpResponse;", //
					8192) //
					.setTargetMethodName("javaSend") //
					.setEnterParameterIndices(new int[] { 0, 1 }).useMethodId(1),
	        new InterceptionDefinition( //
	        		"sun.net.www.protocol.https.HttpsClient", //
	        		"putInKeepAliveCache", //
	        		"()V", //
	        		14336) //
				.setTargetMethodName("urlFinished"),
	        new InterceptionDefinition( //
	        		"com/ibm/net/ssl/www2/protocol/https/c", //
	        		"putInKeepAliveCache", //
	        		"()V", //
	        		14336) //
				.setTargetMethodName("urlFinished"),
	        new InterceptionDefinition( //
	        		"sun.net.www.http.HttpClient", //
	        		"putInKeepAliveCache", //
	        		"()V", //
	        		14336) //
				.setTargetMethodName("urlFinished"),
	        new InterceptionDefinition( //
	        		"sun.net.www.http.HttpClient", //
	        		"closeServer", //
	        		"()V", //
	        		14336) //
				.setTargetMethodName("urlFinished"),
	        new InterceptionDefinition( //
	        		"sun/net/www/protocol/http/HttpURLConnection", //
	        		followRedirect0Name, //
	        		followRedirect0Desc, //
	        		16640) //
	        	.setTargetMethodName("urlRedirect"),
	        new InterceptionDefinition( //
	        		"sun/net/www/protocol/http/HttpURLConnection", //
	        		"disconnect", //
	        		"()V", //
	        		16640) //
	        	.setTargetMethodName("urlDisconnect"),
		};
		// combine puts these definitions ahead of the ones built above in the returned array.
		methods = combine(okHttp3instrument, methods);
		return methods;
	}

	// Never null, because threadState creates a context on first access for each thread.
	public static HookContext currentState() {
		return threadState.get();
	}
	
	@Override
	public void setRecording(boolean recording, boolean tracking, boolean eventRecording) {
		urlTracker.setRecording(recording, tracking, eventRecording);
		clientTracker.setRecording(recording, tracking, eventRecording);
		super.setRecording(recording, tracking, eventRecording);
	}

	// Adds the correlation header to result when the top entry of the thread's objectCache is a
	// ClientContext with a remote span. That entry is the one pushed by startRequest for the
	// request in progress.
	public void onRequestHeaders(Class thisClass, Object thisObject, Object argument, Object result) {
		if (argument != null && isRemoteTracking()) {
			HookContext state = currentState();
			Object value = state.objectCache.peek();
			if (value instanceof ClientContext) {
				ClientContext clientContext = (ClientContext) value;
				if (clientContext.remoteSpan != null) {
					String headerValue = clientContext.remoteSpan.toEncodedString();
					state.addSystemHeader(result, headerName, headerValue);
				}
			}
		}
	}
	
	// Skipped while state.consumed is set, so a sendAsync reached during send on the same thread
	// does not start a second span or push a second ClientContext.
	public Object sendAsyncWrapped(Class thisClass, Object thisObject, Object argument, Object result, Class calleeClass) {
		HookContext state = currentState();
		if (!state.consumed) {
			return startRequest(thisClass, "sendAsync", argument, result, state);
		}
		return result;
	}
	
	// Pairs with sendAsyncWrapped: when not consumed it pops the ClientContext that startRequest
	// pushed. When recording, it registers a handler on the future so that a failure finishes the
	// span as an error; success is left to completionListener.
	public Object onFutureCompleted(Object future, Class thisClass, Class calleeClass) {
		HookContext state = currentState();
		if (!state.consumed) {
			// Pops even when recording is off, since startRequest always pushes, possibly null,
			// and the stack must stay balanced.
			state.objectCache.pop();
			if (recording) {
				RequestSpan span = state.callback;
				if (span != null) {
					future = PlatformSelector.getPlatform().registerCompletionHandler(future, new ResultCallback<Object>() {
						
						@Override
						public void onResult(Object reference, Object result) {
						}
						
						@Override
						public void onError(Object reference, Throwable throwable) {
							HttpUrlConnectionTracker.this.onError(throwable, span);
						}
					}, null);
				}
			}
			// The span now belongs to the future and its listener, so the thread no longer holds
			// it.
			state.callback = null;
		}
		return future;
	}
	
	// Error counterpart of onFutureCompleted for a failing sendAsync: it restores the stack and
	// drops the span reference. The span itself is not finished here.
	public void onError(Throwable error, Class thisClass) {
		HookContext state = currentState();
		if (!state.consumed) {
			state.objectCache.pop();
			state.callback = null;
		}
	}
	
	// Sets consumed before starting so that nested sendAsync handling is skipped and startRequest
	// picks sendListener. onSendFinished or onSendError clears the flag again.
	public Object sendWrapped(Class thisClass, Object thisObject, Object argument, Object result, Class calleeClass) {
		HookContext state = currentState();
		state.consumed = true;
		return startRequest(thisClass, "send", argument, result, state);
	}
	
	// Runs on the thread that called send once it returns, so the span is bound to that thread's
	// context and lands in its transaction. consumed is cleared and the ClientContext popped in
	// all cases.
	public void onSendFinished(Object send, Class thisClass) {
		HookContext state = currentState();
		state.consumed = false;
		state.objectCache.pop();
		if (recording && state.callback != null) {
			bindSpan(state.threadContext, state.callback);
		}
		state.callback = null;
	}
	
	// Finishes the span as an error unless completionListener.onError already did so; that case is
	// marked by UNSET_STATUS. Flag, stack and span are reset as in onSendFinished.
	public void onSendError(Throwable error, Class thisClass) {
		HookContext state = currentState();
		state.consumed = false;
		state.objectCache.pop();
		if (recording) {
			RequestSpan span = state.callback;
			if (span != null && span.getStatusCode() != RequestSpan.UNSET_STATUS) {
				onError(error, span);
			}
		}
		state.callback = null;
	}

	// Shared start of send and sendAsync. It optionally builds a ClientContext carrying the remote
	// span for the correlation header, and when recording it starts a RequestSpan and wraps the
	// request with a listener. The ClientContext is pushed onto objectCache in finally, null
	// included, so the pop done later by the caller always has an entry to remove.
	private Object startRequest(Class thisClass, String methodName, Object argument, Object result, HookContext state) {
		ClientContext clientContext = null;
		try {
			SpanHandle span = state.context;
			URI uri = null;
			// The remote span comes from the first source that yields one: a captured SpanHandle
			// in state.context with non-zero flags, or the remote span of an enclosing
			// ClientContext on the stack. Failing both, a new tracker from the thread context is
			// used, copied by setRemoteSpan.
			if (isRemoteTrackingUpdatePossible()) {
				boolean updateContinue = true;
				if (isUrlTracking()) {
					uri = JavaHttpClientBridge.getUri(argument);
					if (uri != null) {
						updateContinue = shouldContinueRemote(state, false, uri.toString());
					}
				}
				if (updateContinue) {
					clientContext = new ClientContext();
					if (span != null) {
						// A captured context with zero flags leaves remoteSpan null, so no header
						// is sent for this request.
						if (span.getFlags() != 0) {
							clientContext.remoteSpan = span;
							clientContext.remoteOwned = true;
						}
					} else {
						Object parentObject = state.objectCache.peek();
						if (parentObject instanceof ClientContext) {
							ClientContext parentContext = (ClientContext) parentObject;
							MetricId parentSpan = parentContext.remoteSpan;
							if (parentSpan != null) {
								clientContext.remoteSpan = parentSpan;
								clientContext.remoteOwned = true;
							} else {
								// An enclosing ClientContext without a remote span falls back to a
								// fresh tracker, the same as having no enclosing context at all.
								clientContext.setRemoteSpan(state.threadContext.getTracker(thisClass.getName(), methodName, true));
							}
						} else {
							clientContext.setRemoteSpan(state.threadContext.getTracker(thisClass.getName(), methodName, true));
						}
					}
				}
			}
			if (recording) {
				// The URI may already have been read for the remote check; it is read only once.
				if (uri == null) {
					uri = JavaHttpClientBridge.getUri(argument);
				}
				if (uri != null) {
					String name = nameForUri(state, true, uri);
					if (name != null) {
						String url = isIncludeUrl() ? uri.toString() : null;	
						String operation = JavaHttpClientBridge.getRequestMethod(argument);
						RequestSpan httpSpan = startSpan(name, url, operation);
						// Copies data from the captured context, which may be null, into the new
						// span. The span is kept in state.callback so that onSendFinished,
						// onSendError or onFutureCompleted can reach it.
						state.threadContext.fillFromDescriptor(span, httpSpan, 32768);
						state.callback = httpSpan;
						// When state.consumed is set, the call came from send, and sendListener
						// only records the status; otherwise completionListener binds the span
						// when the response arrives.
						result = JavaHttpClientBridge.wrapRequest(result, state.consumed ? sendListener : completionListener, httpSpan, isDeferredCompletion());
					}
				}
			}
		} finally {
			state.objectCache.push(clientContext);
		}
		return result;
	}
	
	// Error completion for every path: the span is always finished; its end time, error text and
	// exception outcome are recorded only when eventRecording is set.
	void onError(Throwable error, RequestSpan span) {
		finishSpan(span);
		if (eventRecording) {
			ThreadContext.stampEnd(span);
			span.recordError(error);
			finishSpanWith(span, RESULT_EXCEPTION);
		}
	}
	
	// Copies the first value of the correlation header from the request's system headers builder
	// into the system headers of reference. The builder and map accessors are found by reflection
	// once per thread and cached in HookContext.
	public void readRemoteHeaders(Object reference, Class calleeClass, Object argument) {
		if (isRemoteTracking()) {
			HookContext state = currentState();
			// The cached Method is reused on later calls on this thread; the lookup uses the first
			// calleeClass seen.
			if (state.headersBuilderMethod == null) {
				state.headersBuilderMethod = ReflectionUtil.findMethod(calleeClass, "getSystemHeadersBuilder", new Class[0]);
			}
			Object builder = state.headersBuilderMethod.invoke(argument);
			if (builder != null) {
				if (state.headersMapMethod == null) {
					state.headersMapMethod = ReflectionUtil.findMethod(builder.getClass(), "map", new Class[0]);
				}
				@SuppressWarnings("unchecked")
				Map<String, List<String>> map = (Map<String, List<String>>) state.headersMapMethod.invoke(builder);
				if (map != null) {
					// Only the first value of a multi-valued header is carried over; a missing,
					// empty or null-first list adds nothing.
					List<String> list = map.get(headerName);
					if (list != null && list.size() > 0) {
						String value = list.get(0);
						if (value != null) {
							state.addSystemHeader(reference, headerName, value);
						}
					}
				}
			}
		}
	}
	
	// Deferred completion only. After a POST-body setup, indicated by requestMethod being set, the
	// pending entry for this client is moved into state.timingData rather than finished. Otherwise
	// it reads the client's reuse field and finishes the pending request when reuse is false.
	public void onConnectionReuse(Class thisClass, Object thisObject) {
		if (recording && isDeferredCompletion()) {
			HookContext state = currentState();
			if (state.requestMethod != null) {
				PendingRequest info = (PendingRequest) pendingRequests.remove(thisObject);
				if (info != null) {
					state.timingData = info;
				}
			} else {
				if (state.reuseField == null) {
					state.reuseField = ReflectionUtil.findField(thisClass, "reuse");
				}
				Boolean reuse = (Boolean) state.reuseField.get(thisObject);
				// A null reuse value or reuse set to true leaves the entry in the map.
				if (reuse != null && reuse.booleanValue() == false) {
					PendingRequest info = (PendingRequest) pendingRequests.remove(thisObject);
					if (info != null) {
						finishConnection(state, info.connectionRef.get(), info.span);
					}
				}
			}
		}
	}
	
	// Applies the status code and request method and binds the span to this thread. The connection
	// may be null when the weak reference in PendingRequest has been cleared; the status is then
	// read as 0 and the method is left unchanged.
	private void finishConnection(HookContext state, HttpURLConnection connection, RequestSpan span) {
		int responseCode = state.statusCode;
		// -10 marks a status code not yet read from the connection
		if (responseCode == -10) {
			responseCode = responseCodeOf(state, connection);
		}
		span.setStatusCode(responseCode);
		if (connection != null) {
			span.setOperation(connection.getRequestMethod());
		}
		bindSpan(state.threadContext, span);
	}

	// Reads HttpURLConnection's responseCode field by reflection, with the Field cached per
	// thread. A null connection or null value gives 0, and the field's -1 (no response read) is
	// mapped to 0 as well.
	private static int responseCodeOf(HookContext state, HttpURLConnection connection) {
		int responseCode = 0;
		if (connection != null) {
			if (state.responseCodeField == null) {
				state.responseCodeField = ReflectionUtil.findField(HttpURLConnection.class, "responseCode");
			}
			Integer code = (Integer) state.responseCodeField.get(connection);
			if (code != null) {
				responseCode = code.intValue();
				if (responseCode == -1) {
					responseCode = 0;
				}
			}
		}
		return responseCode;
	}
	
	// Reads the status from the connection. When deferred, it only stores the status in state for
	// finishConnection. Otherwise it removes this connection's span from pendingRequests and
	// finishes it right away.
	public void onConnectionResponse(Class thisClass, Object thisObject) {
		if (recording) {
			HookContext state = currentState();
			int responseCode = responseCodeOf(state, (HttpURLConnection) thisObject);
			if (isDeferredCompletion()) {
				state.statusCode = responseCode;
			} else {
				RequestSpan span = (RequestSpan) pendingRequests.remove(thisObject);
				if (span != null) {
					span.setStatusCode(responseCode);
					finishConnection(state, (HttpURLConnection) thisObject, span);
				}
			}
		}
	}
	
	// Resets state.statusCode to the -10 marker, so finishConnection reads the code from the
	// connection unless onConnectionResponse stores one first.
	public void onConnectStart(Class thisClass) {
		currentState().statusCode = -10;
	}

	// Stores the request method marker for the thread: EMPTY_STRING, or for a POST the correlation
	// header value already present in the connection's request headers. A non-null value switches
	// startUrlSpan, endUrlSpan, trackConnection and onConnectionReuse to the POST-body branches.
	public void onRequestMethod(Class thisClass, Object thisObject) {
		if (recording || tracking) {
			String operation = EMPTY_STRING;
			HttpURLConnection connection = (HttpURLConnection) thisObject;
			if (connection.getRequestMethod().equals("POST")) {
				HookContext state = currentState();
				Object requests = state.getRequests(connection);
				if (requests != null) {
					Object result = readHeaderValue(state, requests);
					if (result instanceof String) {
						operation = (String) result;
					}
				}
			}
			// Stored even for non-POST requests, so requestMethod becomes non-null whenever
			// recording or tracking is on.
			currentState().requestMethod = operation;
		}
	}
	
	// Clears the marker and any PendingRequest taken over in onConnectionReuse, returning the
	// thread to the normal branches.
	public void clearPostBody(Class thisClass) {
		HookContext state = currentState();
		if (state.requestMethod != null) {
			state.requestMethod = null;
			state.timingData = null;
		}
	}

	// Starts a GET span for an HttpURLConnection connect and stores it in state.callback for
	// trackConnection or endUrlSpan. Nothing starts while requestMethod is set, since that branch
	// reuses the span carried in timingData.
	private void startUrlSpan(URL url, HookContext state) {
		if (recording) {
			if (state == null) {
				state = currentState();
			}
			// A naming failure with HTTP tracking on prints the stack trace if debug is enabled
			// and falls back to UrlSanitizer, so a broken subclass naming rule still yields a
			// span.
			if (state.requestMethod == null) {
				String name = null;
				String urlStr = null;
				if (isHttpTracking()) {
					try {
						urlStr = url.toString();
						if (isUrlTracking() && tracking) {
							state.hostName = urlStr;
						}
						name = nameForUrl(state, false, urlStr, url);
					} catch (Throwable th) { if (isDebugUserScripts()) th.printStackTrace(); name = UrlSanitizer.sanitizeUrl(url); }
				} else {
					// With HTTP tracking off, the sanitized URL is the name and nameForUrl is not
					// called.
					name = UrlSanitizer.sanitizeUrl(url);
				}
				if (name != null) {
					String fullUrl = null;
					// The full URL is kept only when both isIncludeUrl and eventRecording hold;
					// otherwise the span gets a null url.
					if (isIncludeUrl() && eventRecording) {
						fullUrl = urlStr;
						if (fullUrl == null) {
							fullUrl = url.toString();
							if (isUrlTracking() && tracking) {
								state.hostName = fullUrl;
							}
						}
					}
					// The method is set to GET here; finishConnection later replaces it with the
					// connection's real request method.
					String operation = "GET";
					RequestSpan span = startSpan(name, fullUrl, operation);
					state.callback = span;
					state.threadContext.fillFromDescriptor(state.context, span, 32768);
				}
			}
		}
	}
	
	// Finishes the pending span as an error when connecting fails. The span comes from timingData
	// in the POST-body branch, otherwise from state.callback, which is cleared so trackConnection
	// cannot queue it afterwards.
	private void endUrlSpan(Throwable error, HookContext state) {
		if (recording) {
			if (state == null) {
				state = currentState();
			}
			RequestSpan span = null;
			if (state.requestMethod != null) {
				PendingRequest request = state.timingData;
				if (request != null) {
					span = request.span;
				}
			} else {
				span = state.callback;
			}
			if (span != null) {
				state.callback = null;
				onError(error, span);
			}
		}
	}

	// Hands the span started in startUrlSpan to pendingRequests, then optionally writes the
	// correlation header into the connection's request headers. In deferred mode the key is the
	// intercepted client object and the value a PendingRequest; otherwise the key is the
	// connection and the value the span.
	private void trackConnection(Object thisObject, Class thisClass, URL url, HttpURLConnection connection, HookContext state) {
		if (recording) {
			if (state == null) {
				state = currentState();
			}
			if (isDeferredCompletion()) {
				if (state.requestMethod != null) {
					PendingRequest info = state.timingData;
					if (info != null) {
						pendingRequests.put(thisObject, info);
					}
				} else {
					RequestSpan span = state.callback;
					if (span != null) {
						state.callback = null;
						PendingRequest info = new PendingRequest(span, connection);
						pendingRequests.put(thisObject, info);
					}
				}
			} else {
				// state.callback is cleared before the put so the span has a single owner, the map
				// entry.
				RequestSpan span = state.callback;
				if (span != null) {
					state.callback = null;
					pendingRequests.put(connection, span);
				}
			}
		}
		// Header handling is independent of recording and runs even when no span was queued.
		if (isRemoteTrackingUpdatePossible()) {
			if (state == null) {
				state = currentState();
			}
			if (state.requestMethod != null) {
				String requestMethod = state.requestMethod;
				// Reference comparison with the EMPTY_STRING instance: only a header value read in
				// onRequestMethod is written back with set.
				if (requestMethod != EMPTY_STRING) {
					setRemoteHeader(connection, state, requestMethod);
				}
			} else {
				boolean updateContinue = true;
				if (isUrlTracking()) {
					// A URL stored earlier by startUrlSpan is used once and then cleared;
					// otherwise the URL argument supplies the string.
					String urlStr = state.hostName;
					if (urlStr == null) {
						urlStr = url.toString();
					} else {
						state.hostName = null;
					}
					updateContinue = shouldContinueRemote(state, true, urlStr);
				}
				if (updateContinue) {
					// A ClientContext on the stack supplies the remote span; when its remoteSpan
					// is null no header is set.
					Object reference = state.objectCache.peek();
					if (reference instanceof ClientContext) {
						ClientContext context = (ClientContext) reference;
						MetricId span = context.remoteSpan;
						if (span != null) {
							setRemoteHeader(connection, state, span.toEncodedString());
						}
					} else {
						// Without a ClientContext the header is added only when the request
						// headers do not already hold it (findValue returns null). The span comes
						// from state.context or a new tracker and must have non-zero flags.
						Object requests = state.getRequests(connection);
						if (requests != null) {
							Object result = readHeaderValue(state, requests);
							if (result == null) {
								MetricId span;
								if (state.context != null) {
									span = state.context;
								} else {
									span = state.threadContext.getTracker(thisClass.getName(), "New", true);
								}
								if (span != null && span.getFlags() != 0) {
									if (state.addMethod == null) {
										state.addMethod = ReflectionUtil.findMethod(requests.getClass(), "add", String.class, String.class);
									}
									state.addMethod.invoke(requests, headerName, span.toEncodedString());
								}
							}
						}
					}
				}
			}
		}
	}

	// Looks up the correlation header with the headers object's findValue method, resolved by
	// reflection once per thread from the first headers class seen.
	private Object readHeaderValue(HookContext state, Object requests) {
		if (state.findValueMethod == null) {
			state.findValueMethod = ReflectionUtil.findMethod(requests.getClass(), "findValue", String.class);
		}
		return state.findValueMethod.invoke(requests, headerName);
	}

	// Replaces any existing correlation header through the headers object's set method, cached per
	// thread like findValue; nothing happens when the connection yields no headers object.
	private void setRemoteHeader(HttpURLConnection connection, HookContext state, String value) {
		Object requests = state.getRequests(connection);
		if (requests != null) {
			if (state.setMethod == null) {
				state.setMethod = ReflectionUtil.findMethod(requests.getClass(), "set", String.class, String.class);
			}
			state.setMethod.invoke(requests, headerName, value);
		}
	}
	
	// Entry point for a connect on the HttpURLConnection path; the state is looked up inside
	// startUrlSpan.
	public void onUrlConnect(Class thisClass, Object thisObject, URL url) {
		startUrlSpan(url, null);
	}
	
	// Connect failure; endUrlSpan finishes whichever span is pending for this thread.
	public void onConnectError(Throwable error, Class thisClass, URL url, HttpURLConnection connection) {
		endUrlSpan(error, null);
	}
	
	// Successful connect; trackConnection queues the span and handles the header.
	public void onConnected(Object thisObject, Class thisClass, URL url, HttpURLConnection connection) {
		trackConnection(thisObject, thisClass, url, connection, null);
	}
	
	// Non-deferred mode only. An exception from reading the response still counts as a completed
	// request when it is a FileNotFoundException or an IOException whose message starts with
	// "Server returned HTTP". HttpURLConnection raises these for error status codes, so the span
	// is finished with the status and not as an exception.
	public void onResponseError(Throwable error, Class thisClass, HttpURLConnection connection) {
		if (recording && !isDeferredCompletion()) {
			RequestSpan span = (RequestSpan) pendingRequests.remove(connection);
			if (span != null) {
				if (error instanceof FileNotFoundException || (error instanceof IOException && error.getMessage() != null && error.getMessage().startsWith("Server returned HTTP"))) {
					HookContext state = currentState();
					finishConnection(state, connection, span);
				} else {
					onError(error, span);
				}
			}
		}
	}
	
	// Non-deferred completion on a normal response: the span queued for this connection is removed
	// and finished with its status and method.
	public void onResponse(Class thisClass, HttpURLConnection connection) {
		if (recording && !isDeferredCompletion()) {
			HookContext state = currentState();
			RequestSpan span = (RequestSpan) pendingRequests.remove(connection);
			if (span != null) {
				finishConnection(state, connection, span);
			}
		}
	}

	// Remembers the connection being opened, so that onUrlOpen and onUrlClose act only while one
	// is set.
	public void onConnectionSet(Class thisClass, Object thisObject) {
		if (recording || tracking) {
			currentState().connection = (HttpURLConnection) thisObject;
		}
	}
	
	public void onConnectionClear(Class thisClass) {
		currentState().connection = null;
	}

	// state.counter counts nested opens on this thread. The span starts only at the outermost
	// open, when the counter goes from 0 to 1 and a connection is set.
	public void onUrlOpen(Class thisClass, Object thisObject, URL url) {
		if (recording || tracking) {
			HookContext state = currentState();
			// Example: outer open 0 to 1 starts the span, an inner open 1 to 2 does nothing, the
			// inner close 2 to 1 does nothing, and the outer close 1 to 0 triggers the final step.
			if (state.counter++ == 0) {
				if (state.connection != null) {
					startUrlSpan(url, state);
				}
			}
		}
	}

	// Decrements the nesting counter without going below zero. Only the outermost failure (count
	// was 1) with a connection set ends the span as an error.
	public void onUrlError(Throwable error, Class thisClass, URL url) {
		HookContext state = currentState();
		int count = state.counter;
		if (count > 0) {
			state.counter = count - 1;
			if (count == 1 && state.connection != null) {
				endUrlSpan(error, null);
			}
		}
	}

	// Mirror of onUrlError for normal exit: only the outermost close queues the span through
	// trackConnection.
	public void onUrlClose(Object thisObject, Class thisClass, URL url) {
		HookContext state = currentState();
		int count = state.counter;
		if (count > 0) {
			state.counter = count - 1;
			if (count == 1) {
				HttpURLConnection connection = state.connection;
				if (connection != null) {
					trackConnection(thisObject, thisClass, url, connection, state);
				}
			}
		}
	}

	public void onInput(Class thisClass, Object thisObject, Object argument) {
		recordInput(thisClass, argument);
	}
	
	// Starts an OkHttp request span from a request argument. It reads the URL through the
	// per-thread accessor, names the span with remoteHeaderValue and uses the request method, or
	// "<unknown>", as operation. The URL is also stored in hostName for the listener created
	// afterwards.
	private void recordInput(Class thisClass, Object argument) {
		if (argument != null) {
			boolean record = recording;
			if (record || (tracking && isUrlTracking())) {
				HookContext state = currentState();
				Object url = state.getUrl(argument);
				if (url != null) {
					String urlStr = url.toString();
					if (record) {
						// Span creation needs recording; with only URL tracking the URL is still
						// recorded in hostName.
						String name = remoteHeaderValue(state, false, urlStr);
						if (name != null) {
							OkHttp3Hooks hooks = state.accessorFor(thisClass, false);
							Object value = hooks.getMethod(false, argument);
							String fullUrl = null;
							if (isIncludeUrl()) {
								fullUrl = urlStr;
							}
							state.callback  = startSpan(name, fullUrl, value == null ? "<unknown>" : value.toString());
						}
					}
					state.hostName = urlStr;
				}
			}
		}
	}
	
	// Drops the span reference for the thread; the span itself is not finished here.
	public void onFinish(Throwable error, Class thisClass) {
		clearSpan();
	}

	private void clearSpan() {
		HookContext state = currentState();
		state.callback = null;
	}
	
	// Takes the span and URL prepared by recordInput and clears them from the thread before
	// injecting an event listener into thisObject. Clearing first means a later request on this
	// thread cannot pick them up.
	public void completeInvocation(Object thisObject, Class thisClass) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
		HookContext state = currentState();
		
		RequestSpan span = state.callback;
		String url = state.hostName;
		
		state.callback = null;
		state.hostName = null;
		
		if (thisObject != null && (span != null || isRemoteTrackingUpdatePossible())) {
			// The first accessor variant is tried; an IllegalArgumentException switches to the
			// variant selected with true, and the same arguments are retried.
			try {
				OkHttp3Hooks hooks = state.accessorFor(thisClass, false);
				hooks.injectEventListener(false, thisObject, thisClass, span, url);
			} catch (IllegalArgumentException ex) {
				OkHttp3Hooks hooks = state.accessorFor(thisClass, true);
				hooks.injectEventListener(true, thisObject, thisClass, span, url);
			}
		}
	}
	
	public void onInputSet(Class thisClass, Object thisObject, Object argument) {
		recordInput(thisClass, argument);
	}
	
	public void onEnd(Class thisClass) {
		clearSpan();
	}
	
	// Like completeInvocation but returns a new event listener built around thisObject instead of
	// injecting it. Any failure is reported and the original object returned, so the call proceeds
	// without a listener.
	public Object applyTransform(Class thisClass, Object thisObject) {
		HookContext state = currentState();
		
		RequestSpan span = state.callback;
		String url = state.hostName;
		
		state.callback = null;
		state.hostName = null;
		
		if (thisObject != null && (span != null || isRemoteTrackingUpdatePossible())) {
			try {
				OkHttp3Hooks hooks = state.accessorFor(thisClass, false);
				return hooks.createEventListener(thisObject, thisClass, span, url);
			} catch (Throwable th) {
				ErrorReporter.handleError(th);
			}
		}
		return thisObject;
	}
	
	// Runs with the event listener wrapper when a call starts. It copies the captured context into
	// the span carried as payload, and when remote tracking is on it stores in the wrapper's data
	// the MetricId to send in the correlation header.
	public void onPayloadStart(Class thisClass, InstrumentedObject wrapped) {
		RequestSpan span = (RequestSpan) wrapped.__ejt_getPayload();
		HookContext state = null;
		if (span != null) {
			state = currentState();
			state.threadContext.fillFromDescriptor(state.context, span, 32768);
		}
		if (isRemoteTracking()) {
			if (state == null) {
				state = currentState();
			}
			// The wrapper's data holds the URL until this point; afterwards it holds the span to
			// send or null.
			boolean continueUpdate = true;
			if (isUrlTracking()) {
				Object url = wrapped.__ejt_getData();
				if (url instanceof String) {
					continueUpdate = shouldContinueRemote(state, false, (String) url);
				}
			}
			if (continueUpdate) {
				SpanHandle contextSpan = state.context;
				if (contextSpan != null) {
					if (contextSpan.getFlags() != 0) {
						// A captured context with zero flags leaves the data unchanged.
						wrapped.__ejt_setData(contextSpan);
					}
				} else {
					Object reference = state.objectCache.peek();
					if (reference instanceof ClientContext) {
						ClientContext context = (ClientContext) reference;
						// The ClientContext's remoteSpan may be null, which clears the data and so
						// sends no header.
						wrapped.__ejt_setData(context.remoteSpan);
					} else {
						// The fresh tracker is copied before it is stored, as in
						// ClientContext.setRemoteSpan.
						MetricId tracker = state.threadContext.getTracker(thisClass.getName(), "callStart", true);
						if (tracker != null) {
							tracker = new MetricId(tracker);
						}
						wrapped.__ejt_setData(tracker);
					}
				}
			} else {
				// Null data means a later onDataSet stores nothing and no header is added.
				wrapped.__ejt_setData(null);
			}
		}
	}
	
	// Finishes as an error the span that onPayloadSet moved to the thread, if any, and clears it.
	public void onErrorEnd(Throwable error, Class thisClass) {
		HookContext state = currentState();
		RequestSpan span;
		if ((span = state.callback) != null) {
			state.callback = null;
			onError(error, span);
		}
	}
	
	// Completes the span handed over by onPayloadSet on the calling thread: it takes the status
	// from the response when one is present and binds the span here.
	public void onReturn(Object response, Class thisClass) {
		HookContext state = currentState();
		RequestSpan span;
		if ((span = state.callback) != null) {
			state.callback = null;
			if (response != null) {
				applyStatusCode(response, span, state);
			}
			bindSpan(state.threadContext, span);
		}
	}
	
	// In deferred mode the status is copied onto the span and the span stays with the wrapper
	// until onPayloadComplete. Otherwise the payload is detached and the span moved to
	// state.callback, so that onReturn binds it on the thread that receives the response.
	public void onPayloadSet(Class thisClass, InstrumentedObject wrapped, Object argument) {
		if (argument != null) {
			RequestSpan span = (RequestSpan) wrapped.__ejt_getPayload();
			if (span != null) {
				HookContext state = currentState();
				if (isDeferredCompletion()) {
					applyStatusCode(argument, span, state);
				} else {
					wrapped.__ejt_setPayload(null);
					state.callback = span;
				}
			}
		}
	}

	// A response code that is not an Integer, such as null, leaves the span's status unchanged.
	private static void applyStatusCode(Object response, RequestSpan span, HookContext state) {
		Object status = state.getResponseCode(response);
		if (status instanceof Integer) {
			span.setStatusCode(((Integer) status).intValue());
		}
	}
	
	// Arguments that are not InstrumentedObject wrappers are ignored.
	public void onCallbackSet(Class thisClass, Object argument) {
		if (argument instanceof InstrumentedObject) {
			onPayloadComplete(thisClass, (InstrumentedObject) argument);
		}
	}
	
	// Binds a still-attached span with a null bridge; in non-deferred mode onPayloadSet has
	// already detached it, so nothing happens.
	public void onPayloadComplete(Class thisClass, InstrumentedObject wrapped) {
		RequestSpan span = (RequestSpan) wrapped.__ejt_getPayload();
		if (span != null) {
			bindSpan(null, span);
		}
	}
	
	// A span still attached to the wrapper is finished as an error.
	public void onPayloadError(Class thisClass, InstrumentedObject wrapped, Exception ex) {
		RequestSpan span = (RequestSpan) wrapped.__ejt_getPayload();
		if (span != null) {
			onError(ex, span);
		}
	}
	
	// Moves a MetricId from the wrapper's data into requestHolder so that the next header hook on
	// this thread can add it.
	public void onDataSet(Class thisClass, InstrumentedObject wrapped) {
		Object value = wrapped.__ejt_getData();
		if (value instanceof MetricId) {
			HookContext state = currentState();
			state.requestHolder = (MetricId) value;
		}
	}
	
	// Consumes requestHolder once, clearing it before use so the header is added to a single
	// HTTP/2 header list, and returns the list built by the accessor. Accessor variants are tried
	// as in completeInvocation.
	public Object applyRemoteRequest(Class thisClass, Object thisObject, Object result, Class calleeClass) {
		if (result != null && isRemoteTracking()) {
			HookContext state = currentState();
			MetricId span = state.requestHolder;
			if (span != null) {
				state.requestHolder = null;
				try {
					OkHttp3Hooks hooks = state.accessorFor(thisClass, false);
					result = hooks.newHttp2Header(false, (List) result, calleeClass, headerName, span);
				} catch (IllegalArgumentException ex) {
					OkHttp3Hooks hooks = state.accessorFor(thisClass, true);
					result = hooks.newHttp2Header(true, (List) result, calleeClass, headerName, span);
				}
			}
		}
		return result;
	}

	// Same single-use consumption of requestHolder as applyRemoteRequest, but the accessor builds
	// one header that is appended to the given list in place; a null header adds nothing.
	public void addRemoteHeaders(List argument, Class thisClass) {
		if (argument != null && isRemoteTracking()) {
			HookContext state = currentState();
			MetricId span = state.requestHolder;
			if (span != null) {
				state.requestHolder = null;
				Object header;
				try {
					OkHttp3Hooks hooks = state.accessorFor(thisClass, false);
					header = hooks.newHttp2Header(false, argument, thisClass, headerName, span);
				} catch (IllegalArgumentException ex) {
					OkHttp3Hooks hooks = state.accessorFor(thisClass, true);
					header = hooks.newHttp2Header(true, argument, thisClass, headerName, span);
				}
				if (header != null) {
					argument.add(header);
				}
			}
		}
	}
	
	// For Jersey async work whose source class name ends in ApacheConnector or HttpUrlConnector,
	// it captures the current frame and wraps the Runnable in a ContextRunnable so the work runs
	// with this context. A Runnable that is already a ContextRunnable is returned as is, so it is
	// not wrapped twice.
	public Object wrapRunnable(Class thisClass, Object thisObject, Object newTarget, Object source, Class calleeClass) {
		if (source != null && newTarget != null) {
			boolean record = recording;
			boolean url = isRemoteTracking();
			if ((record || url) && !(newTarget instanceof ContextRunnable)) {
				String className = source.getClass().getName();
				if (className.endsWith("ApacheConnector") //
					|| className.endsWith("HttpUrlConnector")) {
					SpanHandle context = currentState().threadContext.captureFrame(url, record, 32768);
					if (context != null) {
						return new ContextRunnable(context, (Runnable) newTarget);
					}
				}
			}
		}
		return newTarget;
	}
	
	// Same connector check as wrapRunnable, but the captured frame is stored in state.context for
	// wrapWithNetSpan or for the header and span logic to use. A null capture also overwrites an
	// earlier context.
	public void onHeaderSet(Class thisClass, Object thisObject, Object source) {
		if (source != null) {
			boolean record = recording;
			boolean url = isRemoteTracking();
			if (record || url) {
				String className = source.getClass().getName();
				if (className.endsWith("ApacheConnector") //
					|| className.endsWith("HttpUrlConnector")) {
					HookContext state = currentState();
					state.context = state.threadContext.captureFrame(url, record, 32768);
				}
			}
		}
	}

	// Consumes the context stored by onHeaderSet, clearing it even when newTarget is null, and
	// wraps the Runnable with it.
	public Object wrapWithNetSpan(Object newTarget, Class thisClass, Class calleeClass) {
		HookContext state = currentState();
		SpanHandle span = state.context;
		if (span != null) {
			state.context = null;
			if (newTarget != null) {
				return new ContextRunnable(span, (Runnable) newTarget);
			}
		}
		return newTarget;
	}
	
	// Clears a stored context when delivery fails, so it cannot leak into the next request on this
	// thread.
	public void onDeliverError(Throwable error, Class thisClass) {
		HookContext state = currentState();
		state.context = null;
	}
	
	// Has no effect beyond currentState(), which creates the thread's HookContext on first use.
	public void onExecuteStart(Class thisClass, Object argument) {
		boolean record = recording;
		boolean url = isRemoteTracking();
		if (record || url) {
			currentState();
		}
	}
	
	// Clears the stored context at the end of completion, as onDeliverError does on failure.
	public void onCompleteEnd(Class thisClass) {
		HookContext state = currentState();
		state.context = null;
	}
	
	// Wraps a Callable so it runs with the context captured on the submitting thread; callables
	// already wrapped are returned unchanged.
	public Callable wrapCallable(Class thisClass, Callable argument) {
		if (argument != null) {
			boolean record = recording;
			boolean url = isRemoteTracking();
			if ((record || url) && !(argument instanceof ContextCallable)) {
				HookContext state = currentState();
				SpanHandle span = state.threadContext.captureFrame(url, record, 32768);
				if (span != null) {
					return new ContextCallable(span, argument);
				}
			}
		}
		return argument;
	}
	
	// Stateless, so a single static instance serves every tracker and thread; handle and
	// handleEvent bracket a call with the captured context installed.
	private static final InvocationInfo contextBinder = new InvocationInfo() {

		public Object handle(Object target, Object argument0, Object argument1) {
			HookContext state = HttpUrlConnectionTracker.currentState();
			// argument0 is the SpanHandle captured in wrapWithContext. The state returned here is
			// passed to handleEvent, which clears the context again.
			state.context = (SpanHandle) argument0;
			return state;
		}

		public void handleEvent(Object data, Object target, Object argument0, Object argument1) {
			HookContext state = (HookContext) data;
			state.context = null;
		}
		
	};
	
	// Captures the current frame and passes it with contextBinder to the platform's passThrough;
	// without a capture or with both flags off the argument is returned unchanged.
	public Object wrapWithContext(Class thisClass, Object argument) {
		if (argument != null) {
			boolean record = recording;
			boolean url = isRemoteTracking();
			if (record || url) {
				HookContext state = currentState();
				SpanHandle context = state.threadContext.captureFrame(url, record, 32768);
				if (context != null) {
					return PlatformSelector.getPlatform().passThrough(argument, contextBinder, context, null);
				}
			}
		}
		return argument;
	}
	
	public String getHeaderName() {
		return headerName;
	}
	
	// Forwards the tracking change to both helper trackers before applying it here.
	@Override
	public BaseInterceptor tracking(boolean interactive, boolean[] long0, int index) {
		urlTracker.tracking(interactive, long0, index);
		clientTracker.tracking(interactive, long0, index);
		return super.tracking(interactive, long0, index);
	}
	
	// The helper trackers share the probe context with this tracker.
	@Override
	public void setContext(ProbeContext context) {
		urlTracker.setContext(context);
		clientTracker.setContext(context);
		super.setContext(context);
	}
	
	// The helper trackers write through the same recorder as this tracker.
	@Override
	public void setRecorder(AbstractRecorder recorder) {
		urlTracker.setRecorder(recorder);
		clientTracker.setRecorder(recorder);
		super.setRecorder(recorder);
	}

	public ApacheHttpInterceptor getUrlTracker() {
		return urlTracker;
	}
	
	public Apache5Advice getClientTracker() {
		return clientTracker;
	}
	
	// Entry pushed onto the thread's objectCache by startRequest. It carries the remote span for
	// the correlation header to nested requests and header hooks. remoteOwned is true when
	// remoteSpan is shared with the captured context or a parent ClientContext rather than being a
	// fresh copy.
	public static class ClientContext {
		public Metric span;
		public MetricId remoteSpan;
		public boolean remoteOwned;

		/**
		 * Stores a copy made with the MetricId copy constructor, so a tracker is not shared with
		 * its source; remoteOwned is not changed.
		 */
		public void setRemoteSpan(MetricId remoteSpan) {
			if (remoteSpan == null) {
				this.remoteSpan = null;
			} else {
				this.remoteSpan = new MetricId(remoteSpan);
			}
		}
	}
	
	// Deferred-mode entry in pendingRequests: the span to finish plus a weak reference to its
	// connection. The map entry therefore does not keep the connection reachable, and
	// finishConnection has to accept a cleared reference.
	static class PendingRequest {
		private final RequestSpan span;
		private final WeakReference<HttpURLConnection> connectionRef;
		
		public PendingRequest(RequestSpan span, HttpURLConnection connection) {
			this.span = span;
			this.connectionRef = new WeakReference<>(connection);
		}
	}
	
	// Runs the delegate with the captured SpanHandle installed as the thread's context, for code
	// that reads state.context on the executing thread.
	private static class ContextCallable implements Callable {
		private final SpanHandle context;
		private final Callable delegate;

		public ContextCallable(SpanHandle context, Callable delegate) {
			this.context = context;
			this.delegate = delegate;
		}
		
		public Object call() throws Exception {
			HookContext state = HttpUrlConnectionTracker.currentState();
			SpanHandle previous = state.context;
			state.context = context;
			try {
				return delegate.call();
			} finally {
				// The context the thread held before is restored in finally, so that a pooled
				// thread does not carry this request's context into an unrelated task.
				state.context = previous;
			}
		}
	}
}
