/*
 * Measures web service client calls made through the JAX-WS Service API (javax and jakarta
 * packages), Metro stubs and dispatch, Axis2 operation clients and CXF, and moves a remote
 * tracking header in and out of their HTTP traffic. getInterceptionMethods binds library methods
 * to named hooks. The start hooks push one entry per call onto a per-thread stack (pendingSpans),
 * and finishCall or flushPendingSpan pops it, so each start needs a matching end on the same
 * thread. Service names are learned when getPort or createDispatch returns, stored under the
 * returned object, and read when that object is invoked. A remote span that must cross threads is
 * parked in pendingRemoteIds and removed by a later hook.
 */
package com.torrenex.agent.base.script.resolver;

import com.torrenex.agent.base.apachehttp.HttpClientTimingProbe;
import com.torrenex.agent.base.apachehttp.HttpUrlConnectionTracker;
import com.torrenex.agent.base.apachehttp.HttpUrlConnectionTracker.ClientContext;
import com.torrenex.agent.base.calltree.MetricKey;
import com.torrenex.agent.base.calltree.ProbeDescriptor;
import com.torrenex.agent.base.flags.BaseInterceptor;
import com.torrenex.agent.base.flags.ClassRegistry;
import com.torrenex.agent.base.flags.ErrorReporter;
import com.torrenex.agent.base.flags.MetricId;
import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.base.interception.MetaData;
import com.torrenex.agent.base.interception2.ProbeContext;
import com.torrenex.agent.base.metrics.Metric;
import com.torrenex.agent.base.util.ClassDefiner;
import com.torrenex.agent.base.util.InterceptionDefinition;
import com.torrenex.agent.base.util.collections.primitive.NameList;
import com.torrenex.agent.base.util.collections.primitive.MapBuilder;
import com.torrenex.agent.base.util.reflect.ClassMatcher;
import com.torrenex.agent.base.util.reflect.ReflectionUtil;
import com.torrenex.agent.base.util.reflect.ReflectiveLookup;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import javax.xml.namespace.QName;

import org.jetbrains.annotations.NotNull;

/**
 * Records web service calls made through JAX-WS, Axis2 and CXF clients.
 */
public class WebServiceTracer extends BaseInterceptor {

	/**
	 * Class names here use the slash-separated internal form that the interception definitions
	 * take. The javax and jakarta variants are registered side by side.
	 */
	private static final String JAVAX_SERVICE_CLASS = "javax/xml/ws/Service";
	private static final String JAKARTA_SERVICE_CLASS = "jakarta/xml/ws/Service";
	/**
	 * These names serve as hook names and as method names passed to the remote tracker.
	 * INVOKE_ASYNC_METHOD is also the method name that startAsyncInvoke hands to startServiceCall.
	 */
	private final static String GET_PORT_METHOD = "getPort";
	private final static String CREATE_DISPATCH_METHOD = "createDispatch";
	private final static String INVOKE_ASYNC_METHOD = "invokeAsync";
	private final static String INVOKE_METHOD = "invoke";

	/**
	 * Caches reflective handles for the library classes this tracer reads, so each lookup resolves
	 * once per accessor and is then reused. Every handle starts at the unsetMethod or unsetField
	 * sentinel. The resolve helpers take the current value and return the resolved one, which is
	 * stored back. The boolean replace flag is passed straight through to the invoke and field
	 * helpers.
	 */
	static class ReflectionAccessors extends ReflectiveLookup {
		private Method setRequestHeaderMethod = unsetMethod;
		private Method setHeaderMethod = unsetMethod;
		private Method getRequestHeadersMethod = unsetMethod;
		private Field axisOperationField = unsetField;
		private Method getAxisServiceMethod = unsetMethod;
		private Method getServiceNameMethod = unsetMethod;
		private Method getNameMethod = unsetMethod;
		private Field outerInstanceField = unsetField;
		private Method getPacketMethod = unsetMethod;
		private Method getPacketFallbackMethod = unsetMethod;

		/**
		 * Resolves getRequestHeaders on the first call, using the runtime class of that instance.
		 * Later calls reuse the same handle even if an instance of a different class is passed.
		 */
		public Object invokeGetRequestHeaders(boolean replace, Object instance) {
			getRequestHeadersMethod = resolveDeclaredMethod(getRequestHeadersMethod, instance.getClass(), "getRequestHeaders");
			return invokeMethod(replace, getRequestHeadersMethod, instance);
		}

		/**
		 * Looks up setRequestHeader(String, String) once, then calls it with the header key and
		 * value.
		 */
		public void invokeSetRequestHeader(boolean replace, Object instance, String key, String value) {
			setRequestHeaderMethod = resolveMethodWithParams(setRequestHeaderMethod, instance.getClass(), "setRequestHeader", String.class,
					String.class);
			invokeMethodWithArgs(replace, setRequestHeaderMethod, instance, key, value);
		}

		/**
		 * Resolves setHeader once. It searches the instance's hierarchy for
		 * org.apache.http.HttpMessage and takes the method from that type, so one handle serves
		 * every HttpMessage implementation. When no such type is found it falls back to the
		 * instance's own class.
		 */
		public void invokeSetHeader(boolean replace, Object instance, String key, String value) {
			if (setHeaderMethod == unsetMethod) {
				ClassMatcher matching = ReflectionUtil.findClass(instance.getClass(), "org.apache.http.HttpMessage");
				Class<?> clazz = matching.type;
				if (clazz == null) {
					clazz = instance.getClass();
				}
				setHeaderMethod = ReflectionUtil.findMethod(clazz, "setHeader", String.class, String.class).method;
			}
			invokeMethodWithArgs(replace, setHeaderMethod, instance, key, value);
		}

		/**
		 * Reads the axisOp field declared on callerClass from the given operation client. The
		 * field is looked up on callerClass, not on client.getClass().
		 */
		public Object invokeGetAxisOperation(boolean replace, Class<?> callerClass, Object client) {
			axisOperationField = resolveField(axisOperationField, callerClass, "axisOp");
			return getFieldValue(replace, axisOperationField, client);
		}

		public Object invokeGetName(boolean replace, Object axisOperation) {
			getNameMethod = resolveMethod(getNameMethod, axisOperation.getClass(), "getName");
			return invokeMethod(replace, getNameMethod, axisOperation);
		}

		/**
		 * Reads in two steps: getAxisService on the operation, then getName on that service. A
		 * null service yields null without resolving the second method, so getServiceNameMethod
		 * stays unset until a service is seen.
		 */
		public Object invokeGetAxisServiceName(boolean replace, Object axisOperation) {
			getAxisServiceMethod = resolveMethod(getAxisServiceMethod, axisOperation.getClass(), "getAxisService");
			Object axisService = invokeMethod(replace, getAxisServiceMethod, axisOperation);
			if (axisService != null) {
				getServiceNameMethod = resolveMethod(getServiceNameMethod, axisService.getClass(), "getName");
				return invokeMethod(replace, getServiceNameMethod, axisService);
			}
			return null;
		}

		/**
		 * Reads the this$0 field of callerClass, which holds the enclosing instance of a
		 * non-static inner class. finishDispatchCall uses it to get from ignore1 to the operation
		 * client that startDispatchCall keyed its span under.
		 */
		public Object invokeGetOuterInstance(boolean replace, Class<?> callerClass, Object client) {
			outerInstanceField = resolveField(outerInstanceField, callerClass, "this$0");
			return getFieldValue(replace, outerInstanceField, client);
		}

		/**
		 * getPacket and getPacketFallback resolve the same method name but store it in separate
		 * fields. The handle found for one caller class therefore does not replace the one used by
		 * the other path.
		 */
		public Object invokeGetPacket(boolean replace, Class<?> callerClass, Object clientProxyHandler) {
			getPacketMethod = resolveMethod(getPacketMethod, callerClass, "getPacket");
			return invokeMethod(replace, getPacketMethod, clientProxyHandler);
		}

		public Object invokeGetPacketFallback(boolean replace, Class<?> callerClass, Object client) {
			getPacketFallbackMethod = resolveMethod(getPacketFallbackMethod, callerClass, "getPacket");
			return invokeMethod(replace, getPacketFallbackMethod, client);
		}

	}

	/**
	 * Per-thread state. It holds a one-slot stash for the value handed from an enter hook to its
	 * return hook, the accessor cache, and the stack of pending call entries.
	 */
	static class ThreadCallState extends BaseInterceptor.ThreadState {
		/**
		 * Set by setResult or setPendingResult and taken (read, then cleared) by onReturn or
		 * onAsyncReturn. clearResult drops it when the call threw, so a later return does not
		 * record a name against a stale value.
		 */
		public Object result;
		/**
		 * Class noted by setPendingResult. onAsyncReturn clears it after use, and
		 * clearPendingResult clears it on a throw.
		 */
		public Class<?> resultClass;

		public ThreadCallState(BaseInterceptor interceptor) {
			super(interceptor);
		}

		protected ReflectionAccessors newAccessors() {
			return new ReflectionAccessors();
		}

		/**
		 * Every wrapper below follows the same pattern. It first calls through the accessor
		 * obtained with false. If that throws IllegalArgumentException, it asks again with true
		 * and repeats the call with replace set to true. A second IllegalArgumentException
		 * propagates to the caller.
		 */
		public Object getRequestHeaders(Object instance) {
			try {
				return ((ReflectionAccessors) accessorFor(instance, false)).invokeGetRequestHeaders(false, instance);
			} catch (IllegalArgumentException ex) {
				return ((ReflectionAccessors) accessorFor(instance, true)).invokeGetRequestHeaders(true, instance);
			}
		}

		public void setRequestHeader(Object instance, String key, String value) {
			try {
				((ReflectionAccessors) accessorFor(instance, false)).invokeSetRequestHeader(false, instance, key, value);
			} catch (IllegalArgumentException ex) {
				((ReflectionAccessors) accessorFor(instance, true)).invokeSetRequestHeader(true, instance, key, value);
			}
		}

		public void setHeader(Object instance, String key, String value) {
			try {
				((ReflectionAccessors) accessorFor(instance, false)).invokeSetHeader(false, instance, key, value);
			} catch (IllegalArgumentException ex) {
				((ReflectionAccessors) accessorFor(instance, true)).invokeSetHeader(true, instance, key, value);
			}
		}

		/**
		 * Selects the accessor by callerClass rather than by the client, matching the field lookup
		 * in invokeGetAxisOperation.
		 */
		public Object getAxisOperation(Class<?> callerClass, Object client) {
			try {
				return ((ReflectionAccessors) accessorFor(callerClass, false)).invokeGetAxisOperation(false, callerClass, client);
			} catch (IllegalArgumentException ex) {
				return ((ReflectionAccessors) accessorFor(callerClass, true)).invokeGetAxisOperation(true, callerClass, client);
			}
		}

		public Object getOperationName(Object instance) {
			try {
				return ((ReflectionAccessors) accessorFor(instance, false)).invokeGetName(false, instance);
			} catch (IllegalArgumentException ex) {
				return ((ReflectionAccessors) accessorFor(instance, true)).invokeGetName(true, instance);
			}
		}

		public Object getAxisServiceName(Object axisClient) {
			try {
				return ((ReflectionAccessors) accessorFor(axisClient, false)).invokeGetAxisServiceName(false, axisClient);
			} catch (IllegalArgumentException ex) {
				return ((ReflectionAccessors) accessorFor(axisClient, true)).invokeGetAxisServiceName(true, axisClient);
			}
		}

		/**
		 * nonStaticIcall is the class that declares the field or method being read, and accessor
		 * selection uses it as well.
		 */
		public Object getOuterInstance(Class<?> nonStaticIcall, Object instance) {
			try {
				return ((ReflectionAccessors) accessorFor(nonStaticIcall, false)).invokeGetOuterInstance(false, nonStaticIcall, instance);
			} catch (IllegalArgumentException ex) {
				return ((ReflectionAccessors) accessorFor(nonStaticIcall, true)).invokeGetOuterInstance(true, nonStaticIcall, instance);
			}
		}

		public Object getPacket(Class<?> nonStaticIcall, Object clientProxyHandler) {
			try {
				return ((ReflectionAccessors) accessorFor(nonStaticIcall, false)).invokeGetPacket(false, nonStaticIcall, clientProxyHandler);
			} catch (IllegalArgumentException ex) {
				return ((ReflectionAccessors) accessorFor(nonStaticIcall, true)).invokeGetPacket(true, nonStaticIcall, clientProxyHandler);
			}
		}

		public Object getPacketFallback(Class<?> nonStaticIcall, Object client) {
			try {
				return ((ReflectionAccessors) accessorFor(nonStaticIcall, false)).invokeGetPacketFallback(false, nonStaticIcall, client);
			} catch (IllegalArgumentException ex) {
				return ((ReflectionAccessors) accessorFor(nonStaticIcall, true)).invokeGetPacketFallback(true, nonStaticIcall, client);
			}
		}

		/**
		 * Hooks the base state's accessor factory to this tracer's accessor type. The casts in the
		 * wrappers above depend on this.
		 */
		@Override
		protected Object newAccessor() {
			return newAccessors();
		}

		/**
		 * Stack of pending call entries: ClientContext for outgoing calls and RemoteIdHolder for
		 * incoming ones. Start hooks push, finishCall and flushPendingSpan pop, and the header
		 * hooks only peek at the top.
		 */
		private final NameList<Object> pendingSpans;

		{
			// Taken from HttpUrlConnectionTracker.currentState() when this state is built. That
			// happens on the first threadState access on each thread.
			pendingSpans = HttpUrlConnectionTracker.currentState().getObjectCache();
		}
	}

	/**
	 * Metric indices: 0 counts and times synchronous calls, and 1 counts asynchronous ones.
	 * getMetaData declares the same indices that finishCall records at.
	 */
	private static final int SYNC_CALL_INDEX = 0;
	private static final int ASYNC_CALL_INDEX = 1;

	public static final String WEB_SERVICE_CALLS = "Web Service Calls";

	public static final String SYNCHRONOUS_CALLS = "Synchronous Calls";

	public static final String ASYNCHRONOUS_CALLS = "Asynchronous Calls";

	public static final String CALL_DURATION = "Call Duration";

	public static final String AVERAGE_SYNC_CALL_DURATION = "Average Synchronous Call Duration";

	public static final String SYNCHRONOUS = "Synchronous";

	public static final String ASYNCHRONOUS = "Asynchronous";

	/**
	 * Service name per proxy or dispatch object, built with weakKeys(). It is written by onReturn
	 * and onAsyncReturn and read by startReflectiveCall and startServiceCall.
	 */
	private final Map<Object, String> serviceNames = new MapBuilder()
		.weakKeys()
		.build();
	/**
	 * Remote spans parked for another hook. startDispatchCall keys them by the Axis operation
	 * client and storeRemoteResponse by a response object. finishDispatchCall removes by operation
	 * client and finishCallWith by packet.
	 */
	private final Map<Object, MetricId> pendingRemoteIds = new MapBuilder()
			.weakKeys()
			.build();

	private final HttpUrlConnectionTracker remoteTracking;
	private final String remoteTrackingHeader;
	/**
	 * Each thread gets its own ThreadCallState on its first get(), built in createState.
	 */
	private final ThreadLocal<ThreadCallState> threadState = new ThreadLocal<ThreadCallState>() {

		protected ThreadCallState createState() {
			return new ThreadCallState(WebServiceTracer.this);
		}

		@Override
		protected ThreadCallState initialValue() {
			return createState();
		}

	};

	/**
	 * The default wiring enables the interceptor and uses an HttpClientTimingProbe as the remote
	 * tracker.
	 */
	public WebServiceTracer() {
		this(true, new HttpClientTimingProbe());
	}

	public WebServiceTracer(boolean enable, HttpUrlConnectionTracker remoteTracking) {
		super(enable);
		this.remoteTracking = remoteTracking;
		// The header name is read once here, and every inject, extract and propagate step uses
		// this cached value.
		this.remoteTrackingHeader = remoteTracking.getHeaderName();
	}

	/**
	 * Returns the full set of hooks. Each definition gives an owner class, a method name, a JVM
	 * descriptor and a flag value. setTargetMethodName gives the hook name, and
	 * setEnterParameterIndices gives which arguments are passed on. For getPort the index points
	 * at the Class argument: 1 for overloads that start with a QName, 0 otherwise. Only the
	 * Service API entries carry the WS or JAKARTA_WS filter.
	 */
	public InterceptionMethod[] getInterceptionMethods() {
		List<InterceptionMethod> result = new ArrayList<InterceptionMethod>(Arrays.asList(new InterceptionMethod[] {
				// Service API
				new InterceptionDefinition(JAVAX_SERVICE_CLASS, "createDispatch",
						"(Ljavax/xml/namespace/QName;Ljava/lang/Class;Ljavax/xml/ws/Service$Mode;)Ljavax/xml/ws/Dispatch;", 0).setTargetMethodName(
						CREATE_DISPATCH_METHOD).setFilter(ClassDefiner.WS),
				new InterceptionDefinition(JAVAX_SERVICE_CLASS, "createDispatch",
						"(Ljavax/xml/namespace/QName;Ljava/lang/Class;Ljavax/xml/ws/Service$Mode;[Ljavax/xml/ws/WebServiceFeature;)Ljavax/xml/ws/Dispatch;",
						0).setTargetMethodName(CREATE_DISPATCH_METHOD).setFilter(ClassDefiner.WS),
				new InterceptionDefinition(JAVAX_SERVICE_CLASS, "createDispatch",
						"(Ljavax/xml/ws/EndpointReference;Ljava/lang/Class;Ljavax/xml/ws/Service$Mode;[Ljavax/xml/ws/WebServiceFeature;)Ljavax/xml/ws/Dispatch;",
						0).setTargetMethodName(CREATE_DISPATCH_METHOD).setFilter(ClassDefiner.WS),
				new InterceptionDefinition(JAVAX_SERVICE_CLASS, "createDispatch",
						"(Ljavax/xml/namespace/QName;Ljavax/xml/bind/JAXBContext;Ljavax/xml/ws/Service$Mode;)Ljavax/xml/ws/Dispatch;", 0)
						.setTargetMethodName(CREATE_DISPATCH_METHOD).setFilter(ClassDefiner.WS),
				new InterceptionDefinition(JAVAX_SERVICE_CLASS, "createDispatch",
						"(Ljavax/xml/namespace/QName;Ljavax/xml/bind/JAXBContext;Ljavax/xml/ws/Service$Mode;[Ljavax/xml/ws/WebServiceFeature;)Ljavax/xml/ws/Dispatch;",
						0).setTargetMethodName(CREATE_DISPATCH_METHOD).setFilter(ClassDefiner.WS),
				new InterceptionDefinition(JAVAX_SERVICE_CLASS, "createDispatch",
						"(Ljavax/xml/ws/EndpointReference;Ljavax/xml/bind/JAXBContext;Ljavax/xml/ws/Service$Mode;[Ljavax/xml/ws/WebServiceFeature;)Ljavax/xml/ws/Dispatch;",
						0).setTargetMethodName(CREATE_DISPATCH_METHOD).setFilter(ClassDefiner.WS),

				new InterceptionDefinition(JAVAX_SERVICE_CLASS, GET_PORT_METHOD, "(Ljavax/xml/namespace/QName;Ljava/lang/Class;)Ljava/lang/Object;",
						0).setEnterParameterIndices(new int[] { 1 }).setTargetMethodName(GET_PORT_METHOD).setFilter(
						ClassDefiner.WS),
				new InterceptionDefinition(JAVAX_SERVICE_CLASS, GET_PORT_METHOD,
						"(Ljavax/xml/namespace/QName;Ljava/lang/Class;[Ljavax/xml/ws/WebServiceFeature;)Ljava/lang/Object;", 0)
						.setEnterParameterIndices(new int[] { 1 }).setTargetMethodName(GET_PORT_METHOD).setFilter(ClassDefiner.WS),
				new InterceptionDefinition(JAVAX_SERVICE_CLASS, GET_PORT_METHOD, "(Ljava/lang/Class;)Ljava/lang/Object;", 0)
						.setEnterParameterIndices(new int[] { 0 }).setTargetMethodName(GET_PORT_METHOD).setFilter(ClassDefiner.WS),
				new InterceptionDefinition(JAVAX_SERVICE_CLASS, GET_PORT_METHOD, "(Ljava/lang/Class;[Ljavax/xml/ws/WebServiceFeature;)Ljava/lang/Object;",
						0).setEnterParameterIndices(new int[] { 0 }).setTargetMethodName(GET_PORT_METHOD).setFilter(
						ClassDefiner.WS),
				new InterceptionDefinition("javax/xml/ws/EndpointReference", GET_PORT_METHOD,
						"(Ljava/lang/Class;[Ljavax/xml/ws/WebServiceFeature;)Ljava/lang/Object;", 0).setEnterParameterIndices(
						new int[] { 0 }).setTargetMethodName(GET_PORT_METHOD).setFilter(ClassDefiner.WS),

				// Jakarta Service API
				new InterceptionDefinition(JAKARTA_SERVICE_CLASS, "createDispatch",
						"(Ljavax/xml/namespace/QName;Ljava/lang/Class;Ljakarta/xml/ws/Service$Mode;)Ljakarta/xml/ws/Dispatch;", 0).setTargetMethodName(
						CREATE_DISPATCH_METHOD).setFilter(ClassDefiner.JAKARTA_WS),
				new InterceptionDefinition(JAKARTA_SERVICE_CLASS, "createDispatch",
						"(Ljavax/xml/namespace/QName;Ljava/lang/Class;Ljakarta/xml/ws/Service$Mode;[Ljakarta/xml/ws/WebServiceFeature;)Ljakarta/xml/ws/Dispatch;",
						0).setTargetMethodName(CREATE_DISPATCH_METHOD).setFilter(ClassDefiner.JAKARTA_WS),
				new InterceptionDefinition(JAKARTA_SERVICE_CLASS, "createDispatch",
						"(Ljakarta/xml/ws/EndpointReference;Ljava/lang/Class;Ljakarta/xml/ws/Service$Mode;[Ljakarta/xml/ws/WebServiceFeature;)Ljakarta/xml/ws/Dispatch;",
						0).setTargetMethodName(CREATE_DISPATCH_METHOD).setFilter(ClassDefiner.JAKARTA_WS),
				new InterceptionDefinition(JAKARTA_SERVICE_CLASS, "createDispatch",
						"(Ljavax/xml/namespace/QName;Ljakarta/xml/bind/JAXBContext;Ljakarta/xml/ws/Service$Mode;)Ljakarta/xml/ws/Dispatch;", 0)
						.setTargetMethodName(CREATE_DISPATCH_METHOD).setFilter(ClassDefiner.JAKARTA_WS),
				new InterceptionDefinition(JAKARTA_SERVICE_CLASS, "createDispatch",
						"(Ljavax/xml/namespace/QName;Ljakarta/xml/bind/JAXBContext;Ljakarta/xml/ws/Service$Mode;[Ljakarta/xml/ws/WebServiceFeature;)Ljakarta/xml/ws/Dispatch;",
						0).setTargetMethodName(CREATE_DISPATCH_METHOD).setFilter(ClassDefiner.JAKARTA_WS),
				new InterceptionDefinition(JAKARTA_SERVICE_CLASS, "createDispatch",
						"(Ljakarta/xml/ws/EndpointReference;Ljakarta/xml/bind/JAXBContext;Ljakarta/xml/ws/Service$Mode;[Ljakarta/xml/ws/WebServiceFeature;)Ljakarta/xml/ws/Dispatch;",
						0).setTargetMethodName(CREATE_DISPATCH_METHOD).setFilter(ClassDefiner.JAKARTA_WS),

				new InterceptionDefinition(JAKARTA_SERVICE_CLASS, GET_PORT_METHOD, "(Ljavax/xml/namespace/QName;Ljava/lang/Class;)Ljava/lang/Object;",
						0).setEnterParameterIndices(new int[] { 1 }).setTargetMethodName(GET_PORT_METHOD).setFilter(
						ClassDefiner.JAKARTA_WS),
				new InterceptionDefinition(JAKARTA_SERVICE_CLASS, GET_PORT_METHOD,
						"(Ljavax/xml/namespace/QName;Ljava/lang/Class;[Ljakarta/xml/ws/WebServiceFeature;)Ljava/lang/Object;", 0)
						.setEnterParameterIndices(new int[] { 1 }).setTargetMethodName(GET_PORT_METHOD).setFilter(
								ClassDefiner.JAKARTA_WS),
				new InterceptionDefinition(JAKARTA_SERVICE_CLASS, GET_PORT_METHOD, "(Ljava/lang/Class;)Ljava/lang/Object;", 0).setEnterParameterIndices(
						new int[] { 0 }).setTargetMethodName(GET_PORT_METHOD).setFilter(ClassDefiner.JAKARTA_WS),
				new InterceptionDefinition(JAKARTA_SERVICE_CLASS, GET_PORT_METHOD, "(Ljava/lang/Class;[Ljakarta/xml/ws/WebServiceFeature;)Ljava/lang/Object;",
						0).setEnterParameterIndices(new int[] { 0 }).setTargetMethodName(GET_PORT_METHOD).setFilter(
						ClassDefiner.JAKARTA_WS),
				new InterceptionDefinition("jakarta/xml/ws/EndpointReference", GET_PORT_METHOD,
						"(Ljava/lang/Class;[Ljakarta/xml/ws/WebServiceFeature;)Ljava/lang/Object;", 0).setEnterParameterIndices(
						new int[] { 0 }).setTargetMethodName(GET_PORT_METHOD).setFilter(ClassDefiner.JAKARTA_WS),

				// Apache Http client
				new InterceptionDefinition("org/apache/commons/httpclient/HttpClient", "executeMethod",
						"(Lorg/apache/commons/httpclient/HostConfiguration;Lorg/apache/commons/httpclient/HttpMethod;Lorg/apache/commons/httpclient/HttpState;)I",
						6144).setTargetMethodName("executeHttp").setEnterParameterIndices(new int[] { 1 }),

				// JAX-WS server end
				new InterceptionDefinition("com/sun/xml/internal/ws/transport/http/server/WSHttpHandler", "handle",
						"(Lcom/sun/net/httpserver/HttpExchange;)V", 16384).setTargetMethodName("handle")
						.setEnterParameterIndices(new int[] { 0 }),
				new InterceptionDefinition("com/sun/xml/ws/transport/http/server/WSHttpHandler", "handle", "(Lcom/sun/net/httpserver/HttpExchange;)V",
						16384).setTargetMethodName("handle").setEnterParameterIndices(new int[] { 0 }),

		}));
		// Both Metro transport constructors pass their second argument, the Map, to
		// initClientTransport.
		result.add(new InterceptionDefinition("com.sun.xml.internal.ws.transport.http.client.HttpClientTransport", "<init>",
				"(Lcom/sun/xml/internal/ws/api/message/Packet;Ljava/util/Map;)V", 6144).setTargetMethodName(
				"initClientTransport").setEnterParameterIndices(new int[] { 1 }));
		result.add(new InterceptionDefinition("com.sun.xml.ws.transport.http.client.HttpClientTransport", "<init>",
				"(Lcom/sun/xml/ws/api/message/Packet;Ljava/util/Map;)V", 6144).setTargetMethodName("initClientTransport")
				.setEnterParameterIndices(new int[] { 1 }));

		// Apache Axis
		result.add(new InterceptionDefinition("org.apache.axis2.client.OperationClient", "execute", "(Z)V", 16640)
				.setTargetMethodName("axisExecute").setEnterParameterIndices(new int[] { 0 }));
		// Run hook for the non-blocking Axis invocation worker. No arguments are passed on.
		result.add(new InterceptionDefinition("org.apache.axis2.description.OutInAxisOperationClient$NonBlockingInvocationWorker", "run", "()V",
				16640).setTargetMethodName("axisNonBlocking"));

		// Metro dynamic proxy and dispatch
		result.addAll(Arrays.asList(invokeInterceptors("com/sun/xml/internal/ws/client/sei/SEIStub",
				"com/sun/xml/internal/ws/client/dispatch/DispatchImpl")));
		// Adds the same set as above for the non-internal Metro packages: proxy invoke, dispatch
		// invoke and one-way, and the async overloads.
		result.addAll(Arrays.asList(invokeInterceptors("com/sun/xml/ws/client/sei/SEIStub", "com/sun/xml/ws/client/dispatch/DispatchImpl")));

		// Axis handler
		result.addAll(Arrays.asList(invokeInterceptors("org/apache/axis2/jaxws/client/proxy/JAXWSProxyHandler",
				"org/apache/axis2/jaxws/client/dispatch/BaseDispatch")));

		// Apache CXF dynamic proxy and dispatch
		result.addAll(Arrays.asList(invokeInterceptors("org/apache/cxf/jaxws/JaxWsClientProxy", "org/apache/cxf/jaxws/DispatchImpl")));

		// async
		result.addAll(Arrays.asList(processAsyncInterceptors("com/sun/xml/internal/ws/client/Stub")));
		// Adds Metro asynchronous processing and the Fiber run loop. The four-argument
		// processAsync is also added directly below, with non-internal message and pipe types in
		// its descriptor.
		result.addAll(Arrays.asList(processAsyncInterceptors("com/sun/xml/ws/client/Stub")));
		result.add(new InterceptionDefinition("com/sun/xml/internal/ws/api/pipe/Fiber", "run", "()V", 16640)
				.setTargetMethodName("javaFiberRunInternal"));
		result.add(new InterceptionDefinition("com/sun/xml/ws/api/pipe/Fiber", "run", "()V", 16640).setTargetMethodName(
				"javaFiberRun"));
		// Passes argument 1, the Packet, because the AsyncResponseImpl comes first in this
		// overload.
		result.add(new InterceptionDefinition("com/sun/xml/ws/client/Stub", "processAsync",
				"(Lcom/sun/xml/ws/client/AsyncResponseImpl;Lcom/sun/xml/ws/api/message/Packet;Lcom/sun/xml/ws/client/RequestContext;Lcom/sun/xml/ws/api/pipe/Fiber$CompletionCallback;)V",
				6144).setTargetMethodName("javaProcessAsync").setEnterParameterIndices(new int[] { 1 }));

		// CXF
		result.add(new InterceptionDefinition("org.apache.cxf.transport.http.asyncclient.CXFHttpAsyncRequestProducer", "<init>",
				"(Lorg/apache/cxf/transport/http/asyncclient/CXFHttpRequest;Lorg/apache/cxf/transport/http/asyncclient/SharedOutputBuffer;)V",
				6144).setTargetMethodName("cxfInitAsync").setEnterParameterIndices(new int[] { 0 }));

		// The array keeps the order in which the entries were added above.
		return result.toArray(new InterceptionMethod[0]);
	}

	/**
	 * Builds the hooks shared by each client stack. These are the proxy handler's invoke(Object,
	 * Method, Object[]) passing the proxy and the Method (indices 0 and 1), and the dispatch's
	 * invoke and invokeOneWay. It also covers invokeAsync in its javax and jakarta forms, each
	 * with and without an AsyncHandler.
	 */
	private InterceptionMethod[] invokeInterceptors(String proxyClass, String dispatchImpl) {
		return new InterceptionMethod[] {
				new InterceptionDefinition(proxyClass, "invoke", "(Ljava/lang/Object;Ljava/lang/reflect/Method;[Ljava/lang/Object;)Ljava/lang/Object;",
						16640).setTargetMethodName("invocationHandler").setEnterParameterIndices(new int[] { 0, 1 }),
				new InterceptionDefinition(dispatchImpl, "invoke", "(Ljava/lang/Object;)Ljava/lang/Object;", 16640)
						.setTargetMethodName("invoke_invoke"),
				new InterceptionDefinition(dispatchImpl, "invokeOneWay", "(Ljava/lang/Object;)V", 16640).setTargetMethodName(
						"invoke_invokeOneWay"),
				// JAX-WS
				new InterceptionDefinition(dispatchImpl, "invokeAsync", "(Ljava/lang/Object;)Ljavax/xml/ws/Response;", 16640)
						.setTargetMethodName("invokeAsync"),
				new InterceptionDefinition(dispatchImpl, "invokeAsync", "(Ljava/lang/Object;Ljavax/xml/ws/AsyncHandler;)Ljava/util/concurrent/Future;",
						16640).setTargetMethodName("invokeAsync"),
				// Jakarta version
				new InterceptionDefinition(dispatchImpl, "invokeAsync", "(Ljava/lang/Object;)Ljakarta/xml/ws/Response;", 16640)
						.setTargetMethodName("invokeAsync"),
				new InterceptionDefinition(dispatchImpl, "invokeAsync", "(Ljava/lang/Object;Ljakarta/xml/ws/AsyncHandler;)Ljava/util/concurrent/Future;",
						16640).setTargetMethodName("invokeAsync") };
	}

	/**
	 * Covers two processAsync overloads for a Metro stub. The Packet is argument 0 in the
	 * three-argument form and argument 1 when an AsyncResponseImpl comes first.
	 */
	private InterceptionMethod[] processAsyncInterceptors(String stub) {
		return new InterceptionMethod[] {
				new InterceptionDefinition(stub, "processAsync",
						"(Lcom/sun/xml/internal/ws/api/message/Packet;Lcom/sun/xml/internal/ws/client/RequestContext;Lcom/sun/xml/internal/ws/api/pipe/Fiber$CompletionCallback;)V",
						6144).setTargetMethodName("javaProcessAsync").setEnterParameterIndices(new int[] { 0 }),
				new InterceptionDefinition(
						stub,
						"processAsync",
						"(Lcom/sun/xml/internal/ws/client/AsyncResponseImpl;Lcom/sun/xml/internal/ws/api/message/Packet;Lcom/sun/xml/internal/ws/client/RequestContext;Lcom/sun/xml/internal/ws/api/pipe/Fiber$CompletionCallback;)V",
						6144).setTargetMethodName("javaProcessAsync").setEnterParameterIndices(new int[] { 1 }) };
	}

	/**
	 * Describes the reported metrics: a synchronous and an asynchronous count, and an average
	 * duration for synchronous calls only. The display values are Synchronous and Asynchronous.
	 */
	@Override
	public MetaData getMetaData() {
		ProbeDescriptor metadata = (ProbeDescriptor) MetaData.create("Web Services").setVisible(true).setRequired(true).setEditable(true);
		metadata.setCategory(WEB_SERVICE_CALLS);

		// The indices passed here must stay in step with SYNC_CALL_INDEX and ASYNC_CALL_INDEX as
		// used by finishCall.
		metadata.addIndexedCount(SYNCHRONOUS_CALLS, new int[] { SYNC_CALL_INDEX }, "sc", false);
		metadata.addIndexedCount(ASYNCHRONOUS_CALLS, new int[] { ASYNC_CALL_INDEX }, "ac", false);

		metadata.setCategory(CALL_DURATION);
		metadata.addIndexedDuration(AVERAGE_SYNC_CALL_DURATION, new int[] { SYNC_CALL_INDEX }, "sd", false);

		metadata.setValues(new String[] { SYNCHRONOUS, ASYNCHRONOUS });
		metadata.setExported(true);
		return metadata;
	}

	/**
	 * Enter side of the name-learning pair. It stashes the value in the thread state so the
	 * matching return hook can resolve its service name.
	 */
	public void setResult(Class<?> nonStaticIcall, ServiceNameResolver serviceNameResolver, Object returned) {
		threadState().result = returned;
	}

	public void clearResult(Throwable thrown, Class<?> nonStaticIcall, ServiceNameResolver serviceNameResolver) {
		threadState().result = null;
	}

	/**
	 * Resolves the stashed object's service name through the resolver and stores it under the
	 * returned object. Example: a stashed service whose getServiceName gives {urn:q}Orders and a
	 * returned proxy P lead to serviceNames[P] = "{urn:q}Orders".
	 */
	public void onReturn(Object returned, Class<?> nonStaticIcall, ServiceNameResolver serviceNameResolver) {
		recordServiceName(serviceNameResolver, takeResult(threadState()), returned);
	}

	/**
	 * Reads and clears, so a stashed value is used by at most one return.
	 */
	private Object takeResult(ThreadCallState state) {
		Object result = state.result;
		state.result = null;
		return result;
	}

	/**
	 * Like setResult, but also notes a class whose name onAsyncReturn may record against the
	 * returned object's class.
	 */
	public void setPendingResult(Class<?> nonStaticIcall, ServiceNameResolver serviceNameResolver, Object returned, Class<?> resultClass) {
		ThreadCallState state = threadState();
		state.result = returned;
		state.resultClass = resultClass;
	}

	/**
	 * On a throw, clears both the stash and the noted class, so neither leaks into the next return
	 * on this thread.
	 */
	public void clearPendingResult(Throwable thrown, Class<?> nonStaticIcall, ServiceNameResolver serviceNameResolver) {
		ThreadCallState state = threadState();
		state.result = null;
		state.resultClass = null;
	}

	/**
	 * After recording the name, it registers the returned object's class with the statistics
	 * registry. recordClass with the noted class name runs only when register returns true. The
	 * noted class is consumed either way.
	 */
	public void onAsyncReturn(Object returned, Class<?> nonStaticIcall, ServiceNameResolver serviceNameResolver) {
		ThreadCallState state = threadState();
		recordServiceName(serviceNameResolver, takeResult(state), returned);
		Class<?> resultClass = state.resultClass;
		state.resultClass = null;
		if (returned != null && resultClass != null) {
			Class<?> callbackClass = returned.getClass();
			ClassRegistry registry = contextImpl.getStatistics();
			if (registry.register(callbackClass, 12)) {
				registry.recordClass(callbackClass, resultClass.getName(), 12);
			}
		}
	}

	/**
	 * Pops one entry. When it is a RemoteIdHolder with a non-zero id, it releases that node on the
	 * thread context; a zero id means startCall entered no node. Any other entry is popped and
	 * left alone, and an empty stack is a no-op.
	 */
	public void flushPendingSpan(Class<?> icallClass) {
		// ends the incoming remote call registered by startCall
		ThreadCallState state = threadState();
		if (!state.pendingSpans.isEmpty()) {
			Object pendingSpan = state.pendingSpans.pop();
			if (pendingSpan instanceof RemoteIdHolder) {
				RemoteIdHolder propagationPending = (RemoteIdHolder) pendingSpan;
				if (propagationPending.remoteId != 0) {
					state.threadContext.releaseObject(propagationPending.remoteId, null);
				}
			}
		}
	}

	/**
	 * Server-side start. It pushes a RemoteIdHolder even when no tracking header is found, so
	 * flushPendingSpan always has an entry to pop.
	 */
	public void startCall(Class<?> nonStaticIcall, Object threadLocalXMLStreamWriter, Object requestHeaderOrAxisOperation) {
		ThreadCallState state = threadState();
		RemoteIdHolder result = new RemoteIdHolder();
		if (isRemoteTracking() && requestHeaderOrAxisOperation != null) {
			Object requestHeaders = state.getRequestHeaders(requestHeaderOrAxisOperation);
			// The headers must be a Map whose value under the tracking header is a List, and only
			// its first element is parsed. For example, ["k1", "k2"] uses "k1". If MetricKey.parse
			// gives null, remoteId stays 0.
			if ((requestHeaders instanceof Map)) {
				Object values = ((Map<?, ?>) requestHeaders).get(remoteTrackingHeader);
				if (values instanceof List) {
					List<?> valueList = (List<?>) values;
					if (!valueList.isEmpty() && valueList.get(0) != null) {
						MetricKey metricKey = MetricKey.parse(valueList.get(0).toString());
						if (null != metricKey) {
							result.remoteId = state.threadContext.enterNode(metricKey, 4, false);
						}
					}
				}
			}
		}
		state.pendingSpans.push(result);
	}

	/**
	 * Stores nothing if either object is null or the resolver gives null. Any error from the
	 * resolver or the map is swallowed and not thrown into the intercepted call.
	 */
	private void recordServiceName(ServiceNameResolver serviceNameResolver, Object instance, Object key) {
		try {
			if (instance != null && key != null) {
				Object serviceName = serviceNameResolver.getServiceName(instance);
				if (serviceName != null) {
					serviceNames.put(key, serviceName.toString());
				}
			}
		} catch (Throwable e) {
			// ignore any error here
		}
	}

	/**
	 * Writes the encoded remote span of the innermost outgoing call into the header map, replacing
	 * any list already under the tracking header. Nothing is written when the top entry is not a
	 * ClientContext or has no remote span.
	 */
	public void injectRemoteTracking(Class<?> nonStaticIcall, Object httpPutHandler, Map<String, List<String>> reqHeader) {
		if (reqHeader == null || !isRemoteTracking()) {
			return;
		}

		ThreadCallState state = threadState();
		if (!state.pendingSpans.isEmpty()) {
			Object pending = state.pendingSpans.peek();
			if (pending instanceof ClientContext) {
				ClientContext clientContext = (ClientContext) pending;
				if (clientContext.remoteSpan != null) {
					List<String> values = new ArrayList<String>(1);
					values.add(clientContext.remoteSpan.toEncodedString());
					reqHeader.put(remoteTrackingHeader, values);
				}
			}
		}
	}

	/**
	 * Same as injectRemoteTracking, but sets the header on a request object through its
	 * setRequestHeader(String, String) method.
	 */
	public void extractRemoteTracking(Class<?> nonStaticIcall, Object httpPutHandler, Object reqParam) {
		if (reqParam == null || !isRemoteTracking()) {
			return;
		}

		ThreadCallState state = threadState();
		if (!state.pendingSpans.isEmpty()) {
			Object pending = state.pendingSpans.peek();
			if (pending instanceof ClientContext) {
				ClientContext clientContext = (ClientContext) pending;
				if (clientContext.remoteSpan != null) {
					state.setRequestHeader(reqParam, remoteTrackingHeader, clientContext.remoteSpan.toEncodedString());
				}
			}
		}
	}

	/**
	 * Sets the header through the setHeader method found on HttpMessage. Does nothing when there
	 * is no remote span.
	 */
	public void propagateRemoteTracking(Object packet, ThreadCallState state, ClientContext clientContext) {
		if (clientContext.remoteSpan != null) {
			state.setHeader(packet, remoteTrackingHeader, clientContext.remoteSpan.toEncodedString());
		}
	}

	/**
	 * Start hook for a proxy handler invoke. It always pushes a ClientContext, but the span and
	 * tracker are only created when no outgoing call is already on top. A nested reflective call
	 * therefore gets an empty context.
	 */
	public void startReflectiveCall(Class<?> nonStaticIcall, Object ignore1, Object proxy, Method method) {
		ClientContext clientContext = new ClientContext();
		boolean createSpan = contextImpl.isRecording();
		boolean createRemoteTracking = isRemoteTrackingUpdatePossible();
		ThreadCallState state = threadState();
		NameList<Object> pendingSpans = state.pendingSpans;
		if (createSpan || createRemoteTracking) {
			// only create new client spans if there is no parent one
			if (pendingSpans.isEmpty() || !(pendingSpans.peek() instanceof ClientContext)) {
				if (createSpan) {
					// proxy is the one returned by getPort or createDispatch; onReturn
					// recorded its service name under that object as the key.
					String serviceName = serviceNames.get(proxy);
					// The prefix marks the call as asynchronous when the Java method returns a
					// Future or a subtype. The span's async flag is then derived from the prefix
					// being non-empty.
					String methodPrefix = "";
					if (null != method.getReturnType()) {
						if (Future.class.isAssignableFrom(method.getReturnType())) {
							methodPrefix = metaData.getMeta().getNames()[ASYNC_CALL_INDEX];
						}
					}
					// Naming example: service "{urn:q}Orders" and method submit give
					// "{urn:q}Orders.submit". With no name recorded for the proxy, the declaring
					// class is used instead, e.g. "a.b.OrderPort.submit".
					if (serviceName != null) {
						clientContext.span = new WebServiceSpan(contextImpl, methodPrefix + serviceName + "." + method.getName(), methodPrefix.length() != 0);
					} else {
						clientContext.span = new WebServiceSpan(contextImpl, methodPrefix + methodDisplayName(method), methodPrefix.length() != 0);
					}
				}
				if (createRemoteTracking) {
					// The tracker's async test differs from the span's: it needs an exact Future
					// return type, or a return type named javax.xml.ws.Response.
					boolean async = method.getReturnType() == Future.class || method.getReturnType().getName().equals("javax.xml.ws.Response");
					clientContext.setRemoteSpan(state.threadContext.getTracker(nonStaticIcall.getName(), INVOKE_METHOD, async));
				}
			}
		}
		// Pushed in every case so that the pop in endReflectiveCall stays balanced.
		pendingSpans.push(clientContext);
	}

	/**
	 * endCall, finishNamedCall, endAsyncCall, endSyncCall, endDispatchCall, endReflectiveCall and
	 * endAsyncInvokeCall all pop through finishCall. They differ only in the hook they serve.
	 */
	public void endCall(Class<?> nonStaticIcall) {
		finishCall();
	}

	public void startNamedCall(String methodName, Class<?> nonStaticIcall, Object proxy) {
		startServiceCall(methodName, nonStaticIcall, proxy, false);
	}

	public void finishNamedCall(String methodName, Class<?> nonStaticIcall) {
		finishCall();
	}

	public void startAsyncInvoke(Class<?> nonStaticIcall, Object proxy) {
		startServiceCall(INVOKE_ASYNC_METHOD, nonStaticIcall, proxy, true);
	}

	public void endAsyncCall(Class<?> nonStaticIcall) {
		finishCall();
	}

	/**
	 * Shared start for named and async invoke calls. A span is created only when a service name is
	 * known for the proxy, named prefix + serviceName with no method part. Under an outgoing
	 * parent it reuses the parent's remote span and marks it owned, so finishCall does not reset
	 * the thread context for it.
	 */
	public void startServiceCall(String methodName, Class<?> nonStaticIcall, Object proxy, boolean async) {
		ClientContext clientContext = new ClientContext();
		boolean createSpan = contextImpl.isRecording();
		boolean createRemoteTracking = isRemoteTrackingUpdatePossible();
		ThreadCallState state = threadState();
		NameList<Object> pendingSpans = state.pendingSpans;
		if (createSpan || createRemoteTracking) {
			// only create new client spans if there is no parent one
			if (pendingSpans.isEmpty() || !(pendingSpans.peek() instanceof ClientContext)) {
				if (createSpan) {
					String serviceName = serviceNames.get(proxy);
					if (serviceName != null) {
						String methodPrefix = "";
						if (async) {
							methodPrefix = metaData.getMeta().getNames()[ASYNC_CALL_INDEX];
						}
						clientContext.span = new WebServiceSpan(contextImpl, methodPrefix + serviceName, async);
					}
				}
				if (createRemoteTracking) {
					clientContext.setRemoteSpan(state.threadContext.getTracker(nonStaticIcall.getName(), methodName, async));
				}
			} else if (createRemoteTracking) {
				// nested call reuses the parent's remote span
				clientContext.remoteSpan = ((ClientContext) pendingSpans.peek()).remoteSpan;
				// parent propagates
				clientContext.remoteOwned = true;
			}
		}
		pendingSpans.push(clientContext);
	}

	/**
	 * Start hook for an Axis2 operation client, where ignore1 is that client and block selects
	 * synchronous. The span name comes from the client's axisOp: the operation's QName and, when
	 * present, its service name with trailing digits and underscores stripped.
	 */
	public void startDispatchCall(Class<?> nonStaticIcall, Object ignore1, boolean block) {
		ClientContext clientContext = new ClientContext();
		boolean createSpan = contextImpl.isRecording();
		boolean createRemoteTracking = isRemoteTrackingUpdatePossible();
		ThreadCallState state = threadState();
		NameList<Object> pendingSpans = state.pendingSpans;
		if (createSpan || createRemoteTracking) {
			// only create new client spans if there is no parent one
			if (pendingSpans.isEmpty() || !(pendingSpans.peek() instanceof ClientContext)) {
				if (createSpan && ignore1 != null) {
					String serviceName = null;
					QName operationQname = null;
					// No span is created when the axisOp field is null or the operation name is
					// not a QName.
					Object axisOperation = state.getAxisOperation(nonStaticIcall, ignore1);
					if (axisOperation != null) {
						Object operationName = state.getOperationName(axisOperation);
						if (operationName instanceof QName) {
							operationQname = (QName) operationName;
							Object serviceNameObj = state.getAxisServiceName(axisOperation);
							if (serviceNameObj instanceof String) {
								serviceName = stripTrailingDigits((String) serviceNameObj);
							}
						}
					}
					if (operationQname != null) {
						String methodPrefix = "";
						if (!block) {
							methodPrefix = metaData.getMeta().getNames()[ASYNC_CALL_INDEX];
						}
						String callName;
						if (serviceName == null) {
							callName = methodPrefix + operationQname;
						} else if (operationQname.getNamespaceURI() != null && operationQname.getNamespaceURI().length() != 0) {
							callName = methodPrefix + "{" + operationQname.getNamespaceURI() + "}" + serviceName + "." + operationQname.getLocalPart();
						} else {
							callName = methodPrefix + serviceName + "." + operationQname.getLocalPart();
						}
						clientContext.span = new WebServiceSpan(contextImpl, callName, !block);
					}
				}
				if (createRemoteTracking) {
					boolean async = !block;
					clientContext.setRemoteSpan(state.threadContext.getTracker(nonStaticIcall.getName(), "execute", async));
				}
			} else if (createRemoteTracking) {
				// nested call reuses the parent's remote span
				clientContext.remoteSpan = ((ClientContext) pendingSpans.peek()).remoteSpan;
				// parent propagates
				clientContext.remoteOwned = true;
			}
			// Only non-blocking calls on a client whose exact class name is
			// OutInAxisOperationClient park the span, keyed by that client object. Subclasses are
			// not matched.
			if (!block && createRemoteTracking && clientContext.remoteSpan != null) {
				// non-blocking Axis call: keep the remote span for the invocation worker
				if (ignore1 != null && ignore1.getClass().getName().equals("org.apache.axis2.description.OutInAxisOperationClient")) {
					pendingRemoteIds.put(ignore1, clientContext.remoteSpan);
				}
			}
		}
		pendingSpans.push(clientContext);
	}

	/**
	 * Finds the operation client enclosing ignore1 and removes the span that startDispatchCall
	 * parked under it. It pushes that span as owned, so finishCall records the call without
	 * resetting the thread context. A context is pushed even when nothing is found.
	 */
	public void finishDispatchCall(Class<?> nonStaticIcall, Object ignore1) {
		ClientContext clientContext = new ClientContext();
		boolean createRemoteTracking = isRemoteTracking();
		ThreadCallState state = threadState();
		NameList<Object> pendingSpans = state.pendingSpans;
		if (createRemoteTracking && ignore1 != null) {
			// the worker's outer instance is the operation client stored by startDispatchCall
			Object operationClient = state.getOuterInstance(nonStaticIcall, ignore1);
			if (operationClient != null) {
				clientContext.remoteSpan = pendingRemoteIds.remove(operationClient);
				clientContext.remoteOwned = true;
			}
		}
		pendingSpans.push(clientContext);
	}

	/**
	 * Scans from the end past digits and underscores and cuts there, so "Quote_12" gives "Quote".
	 * A string made only of digits and underscores, or an empty one, gives null, and
	 * startDispatchCall then names the span by the QName alone.
	 */
	private String stripTrailingDigits(String serviceName) {
		for (int pos = serviceName.length() - 1; pos >= 0; pos--) {
			char chr = serviceName.charAt(pos);
			if (chr != '_' && (chr < '0' || chr > '9')) {
				return serviceName.substring(0, pos + 1);
			}
		}
		return null;
	}

	public void endSyncCall(Class<?> nonStaticIcall) {
		finishCall();
	}

	public void endDispatchCall(Class<?> nonStaticIcall) {
		finishCall();
	}

	/**
	 * Pops the innermost entry and records its span at index 1 when it is an async WebServiceSpan,
	 * otherwise at index 0. A remote span the context created itself triggers onReset; a reused or
	 * handed-over one (remoteOwned) does not. Other entry types are popped and not acted on, and
	 * an empty stack is a no-op.
	 */
	private void finishCall() {
		ThreadCallState state = threadState();
		NameList<Object> pendingSpans = state.pendingSpans;
		if (!pendingSpans.isEmpty()) {
			Object pendingSpan = pendingSpans.pop();
			if (pendingSpan instanceof ClientContext) {
				ClientContext clientContext = (ClientContext) pendingSpan;
				boolean async = clientContext.span instanceof WebServiceSpan && ((WebServiceSpan) clientContext.span).async;
				contextImpl.recordValueAt(state.threadContext, clientContext.span, async ? ASYNC_CALL_INDEX : SYNC_CALL_INDEX);
				if (clientContext.remoteSpan != null && !clientContext.remoteOwned) {
					state.threadContext.onReset();
				}
			}
		}
	}

	/**
	 * Puts the innermost outgoing call's tracking header onto the packet. A null packet, or no
	 * ClientContext on top, leaves it unchanged.
	 */
	public void handleRemoteReturn(Class<?> nonStaticIcall, Object ignore1, Object packet) {
		if (packet == null) {
			return;
		}

		boolean createRemoteTracking = isRemoteTracking();
		ThreadCallState state = threadState();
		NameList<Object> pendingSpans = state.pendingSpans;
		if (createRemoteTracking && !pendingSpans.isEmpty()) {
			Object pending = pendingSpans.peek();
			if (pending instanceof ClientContext) {
				propagateRemoteTracking(packet, state, (ClientContext) pending);
			}
		}
	}

	/**
	 * Parks the innermost call's remote span, which may be null, under the response object for
	 * later removal from pendingRemoteIds.
	 */
	public void storeRemoteResponse(Class<?> nonStaticIcall, Object scis, Object response) {
		boolean createRemoteTracking = isRemoteTracking();
		NameList<Object> pendingSpans = threadState().pendingSpans;
		if (createRemoteTracking && !pendingSpans.isEmpty()) {
			Object pending = pendingSpans.peek();
			if (pending instanceof ClientContext) {
				pendingRemoteIds.put(response, ((ClientContext) pending).remoteSpan);
			}
		}
	}

	public void finishAsyncCall(Class<?> nonStaticIcall, Object ignore1) {
		finishCallWith(nonStaticIcall, ignore1, true);
	}

	public void endReflectiveCall(Class<?> nonStaticIcall) {
		finishCall();
	}

	public void finishSyncCall(Class<?> nonStaticIcall, Object ignore1) {
		finishCallWith(nonStaticIcall, ignore1, false);
	}

	public void endAsyncInvokeCall(Class<?> nonStaticIcall) {
		finishCall();
	}

	/**
	 * Looks up a span only when this thread has no pending entries. It reads the packet from
	 * ignore1, using getPacketFallback when fallback is true and getPacket otherwise. It then
	 * removes the span parked under that packet and pushes it as owned. A context is pushed in
	 * every case, so the matching end hook's pop stays balanced.
	 */
	private void finishCallWith(Class<?> nonStaticIcall, Object ignore1, boolean fallback) {
		ClientContext clientContext = new ClientContext();
		boolean createRemoteTracking = isRemoteTracking();
		ThreadCallState state = threadState();
		NameList<Object> pendingSpans = state.pendingSpans;
		if (ignore1 != null && createRemoteTracking && pendingSpans.isEmpty()) {
			Object packet;
			if (fallback) {
				packet = state.getPacketFallback(nonStaticIcall, ignore1);
			} else {
				packet = state.getPacket(nonStaticIcall, ignore1);
			}
			if (packet != null) {
				clientContext.remoteSpan = pendingRemoteIds.remove(packet);
				clientContext.remoteOwned = true;
			}
		}
		pendingSpans.push(clientContext);
	}

	/**
	 * Never null, because the ThreadLocal creates the state on first access.
	 */
	private ThreadCallState threadState() {
		return threadState.get();
	}

	/**
	 * Node id entered by startCall, or 0 when no node was entered.
	 */
	private static class RemoteIdHolder {
		public long remoteId;
	}

	/**
	 * Fallback span name: the fully qualified declaring class, a dot, and the method name.
	 */
	private String methodDisplayName(Method method) {
		return method.getDeclaringClass().getName() + "." + method.getName();
	}

	/**
	 * Metric used as the client call span. Its async flag selects the index finishCall records at.
	 */
	private static class WebServiceSpan extends Metric {

		private boolean async;

		/**
		 * Detaches the new metric through ErrorReporter right after construction. This constructor
		 * leaves async false.
		 */
		public WebServiceSpan(ProbeContext contextImpl2, String name) {
			super(contextImpl2, name);
			ErrorReporter.detachMetric(contextImpl2, this);
		}

		public WebServiceSpan(ProbeContext contextImpl2, String name, boolean async) {
			this(contextImpl2, name);
			this.async = async;
		}

		@Override
		public int getKind() {
			return -33;
		}

	}

	/**
	 * Resolves a service name by calling a no-argument getServiceName on a class the subclass
	 * supplies. The class and method are looked up once, in the constructor.
	 */
	public static abstract class ServiceNameResolver {
		private final Class<?> serviceClass;
		private final Method getServiceNameMethod;

		/**
		 * loadServiceClass is abstract and runs from this constructor, before a subclass's own
		 * fields are initialised, so an implementation must not depend on them. Any failure is
		 * reported and leaves both fields null.
		 */
		public ServiceNameResolver() {
			Method getServiceNameMethod = null;
			Class<?> remoteReferenceClass = null;
			try {
				remoteReferenceClass = loadServiceClass();
				getServiceNameMethod = ReflectionUtil.findMethod(remoteReferenceClass, "getServiceName", new Class[0]).method;
			} catch (Throwable e) {
				ErrorReporter.handleError(e);
			}
			this.serviceClass = remoteReferenceClass;
			this.getServiceNameMethod = getServiceNameMethod;
		}

		/**
		 * Returns null when the lookup failed, when the reference is not an instance of the
		 * service class, or when the call throws.
		 */
		public Object getServiceName(Object reference) {
			if (serviceClass != null && getServiceNameMethod != null && serviceClass.isInstance(reference)) {
				try {
					return getServiceNameMethod.invoke(reference, OBJECTS_NO_PARAMETERS);
				} catch (Throwable e) {
					return null;
				}
			}
			return null;
		}

		/**
		 * Must return the class declaring a no-argument getServiceName. A ClassNotFoundException
		 * here is caught and reported by the constructor.
		 */
		@NotNull
		protected abstract Class<?> loadServiceClass() throws ClassNotFoundException;
	}
}
