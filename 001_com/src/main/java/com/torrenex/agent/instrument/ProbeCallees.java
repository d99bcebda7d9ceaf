package com.torrenex.agent.instrument;

import com.torrenex.agent.AgentConstants;
import com.torrenex.agent.base.advice.AdvicePhase;
import com.torrenex.agent.base.interception2.AbstractInterceptor;
import com.torrenex.agent.base.support.JvmType;
import com.torrenex.agent.base.support.Target;
import com.torrenex.agent.base.support.Targets;
import com.torrenex.agent.base.util.InterceptionDefinition;
import com.torrenex.agent.base.util.log.LogCategory2;
import com.torrenex.agent.callee.Handler;
import com.torrenex.agent.util.LogFacade;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The callee classes of the built-in probes (P[M]&lt;id&gt;Callee, N&lt;id&gt;Callee, named by
 * AbstractInterceptor.calleeName): woven code calls their static __ejt_i_&lt;phase&gt;_&lt;target&gt;
 * methods, which pass the call on to the interceptor method the target names, held in the
 * class's static field "probe". A handler's descriptor is that of the call AdviceWeaver weaves
 * for the definition (references as Object); where the definition matches any signature, that
 * of the interceptor method. The class patches' handlers (__ejt_i_patch_) take the types their
 * interceptor's Target declares. A definition whose interceptor has no method that takes what
 * the woven call passes is not woven.
 */
public class ProbeCallees {

	/**
	 * Interceptor methods whose names don't follow from the target: "declaring class simple
	 * name#handler" to method name.
	 */
	private static final Map<String, String> METHODS = new HashMap<String, String>();

	static {
		METHODS.put("HttpUrlConnectionTracker#__ejt_i_patch_jaxSubmit", "wrapCallable");
		METHODS.put("HttpUrlConnectionTracker#__ejt_i_patch_jaxSupplyAsync", "wrapWithContext");
		METHODS.put("HttpUrlConnectionTracker#__ejt_i_patch_okInit", "applyTransform");
		METHODS.put("ApacheHttpInterceptor#__ejt_i_patch_fluent", "wrapRunnable");
		METHODS.put("Apache5Advice#__ejt_i_patch_fluent", "wrapRunnable");
		METHODS.put("ApacheHttpInterceptor#__ejt_i_patch_apacheExecuteInternal43", "onExecuteStart");
		METHODS.put("ApacheHttpInterceptor#__ejt_i_patch_apacheExecuteInternalWrap", "onExecuteEnd");
		METHODS.put("ApacheHttpInterceptor#__ejt_i_patch_asyncMinimalStart", "onStartAsync");
		phases("ApacheHttpInterceptor", "apacheExecute", null, "onReturnValue", "onThrowable");
		phases("ApacheHttpInterceptor", "apacheExecuteMinimal", "onExecuteWithRequest", "onReturnValueDone", "onThrowableDone");
		phases("ApacheHttpInterceptor", "apacheExecuteDefault", "onExecuteDefault", "onResponseDone", "onErrorAfterExec");
		phases("ApacheHttpInterceptor", "apacheExecute40", "onExecuteAlt", "completeWithoutProxy", "onErrorDone");
		phases("ApacheHttpInterceptor", "apacheWrap", null, "restorePendingCall", null);
		phases("ApacheHttpInterceptor", "apacheWrapDefault", "restorePendingAlt", null, null);
		phases("ApacheHttpInterceptor", "apacheRelease", "onFinishAlt", null, null);
		phases("ApacheHttpInterceptor", "apacheRelease40", "onFinishAlt2", null, null);
		phases("ApacheHttpInterceptor", "asyncExecute", "wrapResult", null, null);
		phases("ApacheHttpInterceptor", "asyncPrepareRequest", "onPrepare", null, null);
		phases("ApacheHttpInterceptor", "async40SetCurrent", "onPrepareAlt", null, null);
		phases("ApacheHttpInterceptor", "asyncReceived", "onAsyncResult", null, null);
		phases("ApacheHttpInterceptor", "asyncClosed", "onAsyncComplete", null, null);
		phases("ApacheHttpInterceptor", "asyncFailed", "onExceptionDone", null, null);
		phases("ApacheHttpInterceptor", "async40ConnectionFailed", "onExceptionReturn", null, null);
		phases("Apache5Advice", "execute", "wrapRequest", "onResult", "onError");
		phases("Apache5Advice", "release", "removePending", null, null);
		phases("Apache5Advice", "asyncExecuteProducer", "propagateTracking", null, null);
		phases("Apache5Advice", "asyncExecuteConsumer", "wrapAsyncResult", null, null);
		phases("Apache5Advice", "asyncExecuteExchange", "wrapClientResult", null, null);
		phases("Apache5Advice", "internalExecuteExchange", "wrapTrackedResult", null, null);
		phases("Apache5Advice", "exchangeProduceRequest", "attachTracking", null, null);
		phases("Apache5Advice", "producerSendRequest", "copyTracking", null, null);
		phases("Apache5Advice", "channelSendRequest", "injectRequestHeaders", null, null);
		phases("Apache5Advice", "consumeResponse", "onAsyncResult", null, null);
		phases("Apache5Advice", "releaseResources", "endPayload", null, null);
		phases("Apache5Advice", "failed", "onAsyncError", null, null);
		for (String query : new String[] { "query_0", "query_1", "query_3", "criteria", "abstractIterate" }) {
			phases("HibernateBatchInstrumentation", query, "traceNativeQuery", "endNativeQuery", "endNativeQueryOnError");
		}
		phases("HibernateBatchInstrumentation", "autoFlush", "traceStartWithTimer", "resetTimer", null);
		phases("WebServiceTracer", "createDispatch", "setResult", "onReturn", "clearResult");
		phases("WebServiceTracer", "getPort", "setPendingResult", "onAsyncReturn", "clearPendingResult");
		phases("WebServiceTracer", "executeHttp", "extractRemoteTracking", null, null);
		phases("WebServiceTracer", "handle", "startCall", "flushPendingSpan", null);
		phases("WebServiceTracer", "initClientTransport", "injectRemoteTracking", null, null);
		phases("WebServiceTracer", "invocationHandler", "startReflectiveCall", "endReflectiveCall", null);
		phases("WebServiceTracer", "invokeAsync", "startAsyncInvoke", "endAsyncInvokeCall", null);
		phases("WebServiceTracer", "axisExecute", "startDispatchCall", "endDispatchCall", null);
		phases("WebServiceTracer", "axisNonBlocking", "finishDispatchCall", "endCall", null);
		phases("WebServiceTracer", "javaFiberRunInternal", "finishSyncCall", "endSyncCall", null);
		phases("WebServiceTracer", "javaFiberRun", "finishAsyncCall", "endAsyncCall", null);
		phases("WebServiceTracer", "javaProcessAsync", "storeRemoteResponse", null, null);
		phases("WebServiceTracer", "cxfInitAsync", "handleRemoteReturn", null, null);
		phases("CassandraInterceptor", "process", "traceStatement", "endTrace", "clearTrace");
		phases("HBaseInterceptor", "put", "beginPut", "endBatch", null);
		phases("HBaseInterceptor", "scanner", "beginTable", "endScanRows", null);
		phases("HBaseInterceptor", "mapper", "registerJob", null, null);
		phases("HBaseInterceptor", "mapReduceWait", "endJob", "endCall", null);
		phases("MongoInterceptor", "go", "traceQuery", "endQuery", null);
		phases("MongoInterceptor", "command", "traceCommand", "endCommand", null);
		phases("MongoInterceptor", "insert", "traceWrite", "endWrite", null);
		phases("MongoInterceptor", "findAndModify", "traceFindAndModify", "endFindAndModify", null);
		phases("MongoInterceptor", "findOneAndUpdate", "traceFindOneAndUpdate", "endFindOneAndUpdate", null);
		phases("MongoInterceptor", "findOneAndReplace", "traceFindOneAndReplace", "endFindOneAndReplace", null);
		phases("MongoInterceptor", "findOneAndDelete", "traceFindOneAndDelete", "endFindOneAndDelete", null);
		phases("MongoInterceptor", "mapReduce", "traceMapReduce", "endMapReduce", null);
		phases("MongoInterceptor", "mapReduceIterator", "traceMapReduceCursor", "endMapReduceCursor", null);
		phases("MongoInterceptor", "distinctIterator", "traceDistinctCursor", "endDistinctCursor", null);
		phases("MongoInterceptor", "mongoIterableImpl", "traceIterator", "endIterator", null);
		phases("MongoInterceptor", "group", "traceGroup", "endGroup", null);
		phases("MongoInterceptor", "aggregate", "traceAggregate", "endAggregate", null);
		phases("MongoInterceptor", "bulk", "traceBulkWrite", "endBulkWrite", null);
		phases("MongoInterceptor", "retrieve", "traceCollectionCommand", "endCollectionCommand", null);
		phases("StatementInterceptor", "execute", "beginWithSql", "beginExecution", "onExecutionError");
		phases("StatementInterceptor", "execPrep", "recordPrepared", "completeExecution", "onExecutionFailure");
		phases("StatementInterceptor", "prepare", "addPendingSql", "cacheStatementText", "popPendingSql");
		phases("StatementInterceptor", "execBatch", "removeStatement", "discardExecution", "onExecutionError");
		phases("StatementInterceptor", "addBatch", "addBatchEntry", null, null);
		phases("StatementInterceptor", "addBatchPrep", "attachSqlText", null, null);
		phases("StatementInterceptor", "clearBatch", "forgetStatement", null, null);
		phases("HttpUrlConnectionTracker", "urlNew", "onUrlConnect", "onConnected", "onConnectError");
		phases("HttpUrlConnectionTracker", "urlFinished", "onConnectionReuse", null, null);
		phases("HttpUrlConnectionTracker", "urlRedirect", "onRequestMethod", "clearPostBody", null);
		phases("HttpUrlConnectionTracker", "javaNewRequest", null, "readRemoteHeaders", null);
		phases("HttpUrlConnectionTracker", "javaSendAsync", "sendAsyncWrapped", "onFutureCompleted", "onError");
		phases("HttpUrlConnectionTracker", "javaSend", "sendWrapped", "onSendFinished", "onSendError");
		phases("HttpUrlConnectionTracker", "javaMultiExchangeInit", "onRequestHeaders", null, null);
		phases("HttpUrlConnectionTracker", "okNewCall", "onInput", "completeInvocation", "onFinish");
		phases("HttpUrlConnectionTracker", "okGetResponse", null, "onReturn", "onErrorEnd");
		phases("HttpUrlConnectionTracker", "okInitCall", "onInputSet", "onEnd", null);
		phases("HttpUrlConnectionTracker", "okCallStart", "onPayloadStart", null, null);
		phases("HttpUrlConnectionTracker", "okCallResponse", "onPayloadSet", null, null);
		phases("HttpUrlConnectionTracker", "okCallEnd", "onPayloadComplete", null, null);
		phases("HttpUrlConnectionTracker", "okHeaderStart", "onDataSet", null, null);
		phases("HttpUrlConnectionTracker", "okCallFailed", "onPayloadError", null, null);
		phases("HttpUrlConnectionTracker", "okHttp2Headers", null, "addRemoteHeaders", null);
		phases("HttpUrlConnectionTracker", "jerseyAsyncSubmit", "wrapRunnable", null, null);
		phases("HttpUrlConnectionTracker", "cxfHandleResponseAsync", "onExecuteStart", "onCompleteEnd", null);
		phases("RemoteContextInterceptor", "wlWriteMsgAbbrevs", "writeContextHeader", null, null);
		phases("RemoteContextInterceptor", "wlServer", "enterRemoteTrace", "releaseRemoteTrace", null);
		phases("RemoteContextInterceptor", "jbServer", "readContextFromArgs", "releaseRemoteTraceOnError", null);
		phases("RemoteContextInterceptor", "jbServer11", "readContextFromResult", "releaseRemoteTraceOnReturn", null);
		phases("RemoteContextInterceptor", "jbClient", "propagateContext", "endTrackedCallOnError", null);
		phases("RemoteContextInterceptor", "jbClient11", "propagateResponseContext", "finishTrackedCallOnReturn", null);
		phases("RemoteContextInterceptor", "wlLookup", "beginSkipping", "endSkipping", null);
		phases("MBeanServerInterceptor", "newMBeanServer", "onEnter", "onNewMBeanServer", "onThrow");
		phases("MBeanServerInterceptor", "getPlatformMBeanServer", null, "onPlatformMBeanServer", null);
		phases("RmiInterceptor", "invoke", "beforeClientCall", "afterClientCall", null);
		phases("RmiInterceptor", "dispatch", "handleServerCallStart", "afterServerDispatch", null);
		phases("RmiInterceptor", "init", "recordConnection", null, null);
		phases("RmiInterceptor", "getOutputStream", "wrapOutputStream", null, null);
		phases("RmiInterceptor", "getInputStream", "wrapInputStream", null, null);
		phases("RmiInterceptor", "releaseInputStream", "recordServerReceive", null, null);
		phases("RmiInterceptor", "executeCall", "recordClientWrite", null, null);
		phases("RmiInterceptor", "tcpGetInputStream", "wrapPushbackStream", null, null);
		phases("RmiInterceptor", "logCall", "recordServerMethod", null, null);
		phases("RmiInterceptor", "logCallException", "recordServerException", null, null);
		phases("AbstractServletInterceptor", "service", "intercept", "beforeInvoke", "afterFailure");
		phases("AbstractServletInterceptor", "status", "setStatus", null, null);
		phases("AbstractServletInterceptor", "contextStart", "installInjection", null, null);
		phases("JmsInterceptor", "onMessageCheck", "beginListenerCall", "endListenerCall", "onAsyncError");
		phases("JmsInterceptor", "receiveCheck", "beginConsumerCall", "endSyncMessage", "onSyncError");
		phases("JmsInterceptor", "onMessage", "beginAsyncCall", "endAsyncCall", "recordAsyncError");
		phases("JmsInterceptor", "receive", "beginSyncCall", "recordSyncMessage", "recordSyncError");
		phases("FileIoInterceptor", "getChannel", null, "onChannelOpen", null);
		phases("FileIoInterceptor", "openRa", null, "beforePathBytes", null);
		phases("FileIoInterceptor", "close", null, "onCloseFlush", null);
		phases("FileIoInterceptor", "channelOpen", null, "traceUnknownOpen", null);
		phases("FileIoInterceptor", "writeChInt", "beforeWriteTransfer", "afterWriteTransfer", "onWriteTransferError");
		phases("FileIoInterceptor", "writeChLong", "beforeChannelWriteLong", "afterChannelWriteLong", "onChannelWriteLongError");
		phases("FileIoInterceptor", "readChInt", "beforeReadChannelLong", "afterReadChannelInt", "onReadChannelLongError");
		phases("FileIoInterceptor", "readChLong", "beforeReadTransferLong", "afterReadTransferLong", "onReadTransferLongError");
		phases("FileIoInterceptor", "processGetIn", null, "onInputStreamOpen", null);
		phases("FileIoInterceptor", "processGetOut", null, "onOutputStreamOpen", null);
	}

	/**
	 * Table entries for the enter, exit and exception handlers of one target (null: none).
	 */
	private static void phases(String type, String target, String enter, String exit, String exception) {
		String[] methods = { enter, exit, exception };
		AdvicePhase[] phases = { AdvicePhase.ENTER, AdvicePhase.EXIT, AdvicePhase.EXCEPTION };
		for (int i = 0; i < phases.length; i++) {
			if (methods[i] != null) {
				METHODS.put(type + "#" + phases[i].getMethodPrefix() + target, methods[i]);
			}
		}
	}

	/**
	 * The handlers defined so far: "callee class.handler descriptor".
	 */
	private static final Set<String> HANDLERS = ConcurrentHashMap.newKeySet();

	/**
	 * Whether every handler of a callee class that the class file calls is defined: a class patch
	 * that calls one that isn't is not applied.
	 */
	public static boolean handlesPatches(byte[] classFile) {
		final boolean[] handled = { true };
		new ClassReader(classFile).accept(new ClassVisitor(Opcodes.ASM9) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
				return new MethodVisitor(Opcodes.ASM9) {
					@Override
					public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
						for (AdvicePhase phase : AdvicePhase.values()) {
							if (name.startsWith(phase.getMethodPrefix()) && !HANDLERS.contains(owner + '.' + name + descriptor)) {
								handled[0] = false;
							}
						}
					}
				};
			}
		}, ClassReader.SKIP_FRAMES);
		return handled[0];
	}

	/**
	 * Defines the callee classes the definitions name and stores their interceptors. Returns the
	 * definitions woven code can call: those without a target method (they go through
	 * TorrenexProbeCallee) and those whose every woven phase has a handler.
	 */
	public static List<InterceptionDefinition> define(List<InterceptionDefinition> definitions) {
		Map<String, List<InterceptionDefinition>> byCallee = new LinkedHashMap<String, List<InterceptionDefinition>>();
		List<InterceptionDefinition> result = new ArrayList<InterceptionDefinition>();
		for (InterceptionDefinition definition : definitions) {
			if (definition.getTargetMethodName() == null || definition.getCalleeClassName() == null) {
				result.add(definition);
				continue;
			}
			List<InterceptionDefinition> list = byCallee.get(definition.getCalleeClassName());
			if (list == null) {
				list = new ArrayList<InterceptionDefinition>();
				byCallee.put(definition.getCalleeClassName(), list);
			}
			list.add(definition);
		}
		for (Map.Entry<String, List<InterceptionDefinition>> e : byCallee.entrySet()) {
			Object probe = ((AbstractInterceptor) e.getValue().get(0).getInstrumentationTarget()).getInterceptor();
			ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
			// Java 5 class file: no stack map frames are needed
			cw.visit(Opcodes.V1_5, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SUPER, e.getKey(), null, "java/lang/Object", null);
			cw.visitField(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "probe", "Ljava/lang/Object;", null, null).visitEnd();
			Map<String, Boolean> handlers = new HashMap<String, Boolean>();
			for (InterceptionDefinition definition : e.getValue()) {
				String target = definition.getTargetMethodName();
				// an override definition's exceptions go to its exit handler
				boolean complete = (!definition.hasEnterBody() || handler(cw, e.getKey(), probe, AdvicePhase.ENTER, definition, handlers))
						& (!definition.hasReturnBody() || handler(cw, e.getKey(), probe, AdvicePhase.EXIT, definition, handlers))
						& (!definition.hasExceptionBody() || definition.isEnum() || handler(cw, e.getKey(), probe, AdvicePhase.EXCEPTION, definition, handlers));
				if (complete) {
					result.add(definition);
				} else {
					LogFacade.log(LogCategory2.INSTRUMENTATION, 1, true, "no interceptor method for %s in %s\n", target, probe.getClass().getName());
				}
			}
			Targets patches = probe.getClass().getAnnotation(Targets.class);
			if (patches != null) {
				for (Target patch : patches.value()) {
					String name = AdvicePhase.PATCH.getMethodPrefix() + patch.name();
					Method method = find(probe.getClass(), name, null);
					if (method != null && takes(method, patchDescriptor(patch))) {
						generate(cw, e.getKey(), patchDescriptor(patch), name, method);
					}
				}
			}
			cw.visitEnd();
			try {
				Class<?> c;
				try {
					// defined by an earlier configuration: it gets the new interceptor
					c = Class.forName(e.getKey().replace('/', '.'), false, Handler.class.getClassLoader());
				} catch (ClassNotFoundException notYet) {
					c = Handler.defineCallee(cw.toByteArray());
				}
				c.getField("probe").set(null, probe);
				for (Method handler : c.getMethods()) {
					HANDLERS.add(e.getKey() + '.' + handler.getName() + Type.getMethodDescriptor(handler));
				}
			} catch (Throwable t) {
				AgentConstants.logError(t);
			}
		}
		return result;
	}

	/**
	 * Adds the handlers of one phase of a definition once each; false when the interceptor has no
	 * method for it that takes what AdviceWeaver passes.
	 */
	private static boolean handler(ClassWriter cw, String callee, Object probe, AdvicePhase phase, InterceptionDefinition definition, Map<String, Boolean> handlers) {
		String target = definition.getTargetMethodName();
		String name = phase.getMethodPrefix() + target;
		String upper = Character.toUpperCase(target.charAt(0)) + target.substring(1);
		Method method = find(probe.getClass(), name, target + phase);
		if (method == null && phase == AdvicePhase.ENTER) {
			// an enter handler takes the caller's class first
			method = find(probe.getClass(), name, "on" + upper);
			if (method != null && (method.getParameterTypes().length == 0 || method.getParameterTypes()[0] != Class.class)) {
				method = null;
			}
		}
		if (method == null) {
			return false;
		}
		List<String> descriptors = woven(definition, phase);
		if (descriptors == null) {
			// the intercepted signature is open: the method's own shape
			Type[] arguments = Type.getArgumentTypes(method);
			for (int i = 0; i < arguments.length; i++) {
				arguments[i] = woven(arguments[i], i);
			}
			descriptors = Collections.singletonList(Type.getMethodDescriptor(woven(Type.getReturnType(method), -1), arguments));
		}
		boolean complete = true;
		for (String descriptor : descriptors) {
			Boolean known = handlers.get(name + descriptor);
			if (known == null) {
				known = takes(method, descriptor);
				if (known) {
					generate(cw, callee, descriptor, name, method);
				}
				handlers.put(name + descriptor, known);
			}
			complete &= known;
		}
		return complete;
	}

	/**
	 * The descriptors of the calls AdviceWeaver weaves for a phase of a definition, null when they
	 * depend on the signature of the method woven and the definition matches any signature.
	 */
	private static List<String> woven(InterceptionDefinition definition, AdvicePhase phase) {
		String signature = definition.getMethodSignature();
		boolean known = signature != null && signature.startsWith("(");
		int[] indices = phase == AdvicePhase.ENTER ? definition.getEnterParameterIndices() : definition.getReturnParameterIndices();
		if (!known && (indices != null && indices.length > 0 || phase == AdvicePhase.ENTER && definition.getMethodIdIndex() >= 0
				|| phase == AdvicePhase.EXIT && (!definition.passesNoReturnValue() || definition.hasSpecialFlag()))) {
			// what is passed depends on the signature
			return null;
		}
		Type[] parameters = known ? Type.getArgumentTypes(signature) : new Type[0];
		StringBuilder b = new StringBuilder("(");
		Type result = known ? Type.getReturnType(signature) : Type.VOID_TYPE;
		if (phase == AdvicePhase.EXIT && !definition.passesNoReturnValue() && result != Type.VOID_TYPE) {
			// the return value comes first
			b.append(result.getSort() >= Type.ARRAY ? "Ljava/lang/Object;" : result.getDescriptor());
		}
		if (phase == AdvicePhase.EXCEPTION) {
			b.append("Ljava/lang/Throwable;");
		}
		b.append("Ljava/lang/Class;");
		if (definition.getFilter() != null) {
			b.append("Ljava/lang/Object;");
		}
		if (phase == AdvicePhase.ENTER || definition.isUnchecked()) {
			b.append("Ljava/lang/Object;");
		}
		if (indices != null) {
			for (int index : indices) {
				if (index < parameters.length) {
					b.append(parameters[index].getSort() >= Type.ARRAY ? "Ljava/lang/Object;" : parameters[index].getDescriptor());
				}
			}
		}
		if (phase == AdvicePhase.ENTER && definition.getParameterNames() != null) {
			for (int i = 0; i < definition.getParameterNames().length; i++) {
				b.append("Ljava/lang/Object;");
			}
		}
		String plain = b + ")V";
		String replacing = b + "Ljava/lang/Class;)Ljava/lang/Object;";
		if (phase == AdvicePhase.ENTER) {
			return Collections.singletonList(definition.getMethodIdIndex() >= 0 ? replacing : plain);
		}
		if (phase == AdvicePhase.EXIT && definition.hasSpecialFlag() && result != Type.VOID_TYPE) {
			// a real return hands the value over, an override's placeholder exit does not
			return definition.isEnum() ? Arrays.asList(replacing, plain) : Collections.singletonList(replacing);
		}
		return Collections.singletonList(plain);
	}

	/**
	 * Whether a handler with the descriptor can pass its arguments to the method: the same count,
	 * primitives as they are, references to references.
	 */
	private static boolean takes(Method method, String descriptor) {
		Type[] arguments = Type.getArgumentTypes(descriptor);
		Type[] parameters = Type.getArgumentTypes(method);
		if (arguments.length != parameters.length) {
			return false;
		}
		for (int i = 0; i < arguments.length; i++) {
			if (!arguments[i].equals(parameters[i]) && (arguments[i].getSort() < Type.ARRAY || parameters[i].getSort() < Type.ARRAY)) {
				return false;
			}
		}
		Type returnType = Type.getReturnType(descriptor);
		return returnType.getSort() == Type.VOID || Type.getReturnType(method).getSort() >= Type.ARRAY;
	}

	/**
	 * The public method of the interceptor's class or a superclass that METHODS names for the
	 * handler, else the one named name.
	 */
	private static Method find(Class<?> type, String handler, String name) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			String mapped = METHODS.get(c.getSimpleName() + "#" + handler);
			if (mapped != null) {
				name = mapped;
				break;
			}
		}
		for (Method method : type.getMethods()) {
			if (method.getName().equals(name) && !Modifier.isStatic(method.getModifiers())) {
				return method;
			}
		}
		return null;
	}

	/**
	 * The type woven code passes at a position (-1: the result): the caller's Class as it is, a
	 * thrown Throwable as it is when it comes first (exception handlers), other references as
	 * Object.
	 */
	private static Type woven(Type type, int position) {
		if (type.getSort() == Type.ARRAY || type.getSort() == Type.OBJECT && !type.equals(Type.getType(Class.class))
				&& !(position == 0 && type.equals(Type.getType(Throwable.class)))) {
			return Type.getType(Object.class);
		}
		return type;
	}

	private static boolean declares(Class<?> type, Method method) {
		try {
			return type.getMethod(method.getName(), method.getParameterTypes()) != null;
		} catch (NoSuchMethodException e) {
			return false;
		}
	}

	/**
	 * (Class, the declared parameter types) returning the parameter at index, or void.
	 */
	private static String patchDescriptor(Target patch) {
		StringBuilder b = new StringBuilder("(Ljava/lang/Class;");
		for (JvmType type : patch.parameterTypes()) {
			b.append(type.getDescriptor());
		}
		return b.append(')').append(patch.index() < 0 ? "V" : patch.parameterTypes()[patch.index()].getDescriptor()).toString();
	}

	/**
	 * A handler that calls the method on the probe, casting the arguments to its parameter
	 * types. A Throwable is logged, never thrown into woven code; the handler then returns the
	 * last argument of its return type (a patched value stays as it was), else null or zero.
	 */
	private static void generate(ClassWriter cw, String callee, String descriptor, String name, Method method) {
		Type[] arguments = Type.getArgumentTypes(descriptor);
		Type[] parameters = Type.getArgumentTypes(method);
		Type returnType = Type.getReturnType(descriptor);
		Type methodReturn = Type.getReturnType(method);
		if (arguments.length != parameters.length || returnType.getSort() != Type.VOID && methodReturn.getSort() == Type.VOID) {
			return;
		}
		Class<?> declaring = method.getDeclaringClass();
		// a class the callee's loader doesn't see (a custom probe's implementation, generated in the system
		// loader) is called through its interface that the callee's loader defines
		for (Class<?> i : declaring.getInterfaces()) {
			if (declaring.getClassLoader() != Handler.class.getClassLoader() && i.getClassLoader() == Handler.class.getClassLoader() && declares(i, method)) {
				declaring = i;
			}
		}
		String owner = Type.getInternalName(declaring);
		MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, name, descriptor, null, null);
		mv.visitCode();
		Label start = new Label();
		Label end = new Label();
		Label handler = new Label();
		mv.visitTryCatchBlock(start, end, handler, "java/lang/Throwable");
		mv.visitLabel(start);
		mv.visitFieldInsn(Opcodes.GETSTATIC, callee, "probe", "Ljava/lang/Object;");
		mv.visitTypeInsn(Opcodes.CHECKCAST, owner);
		int slot = 0;
		for (int i = 0; i < arguments.length; i++) {
			mv.visitVarInsn(arguments[i].getOpcode(Opcodes.ILOAD), slot);
			if (!arguments[i].equals(parameters[i]) && parameters[i].getSort() >= Type.ARRAY) {
				mv.visitTypeInsn(Opcodes.CHECKCAST, parameters[i].getInternalName());
			}
			slot += arguments[i].getSize();
		}
		mv.visitMethodInsn(declaring.isInterface() ? Opcodes.INVOKEINTERFACE : Opcodes.INVOKEVIRTUAL, owner, method.getName(), Type.getMethodDescriptor(method),
				declaring.isInterface());
		if (returnType.getSort() == Type.VOID && methodReturn.getSort() != Type.VOID) {
			mv.visitInsn(methodReturn.getSize() == 2 ? Opcodes.POP2 : Opcodes.POP);
		}
		mv.visitLabel(end);
		mv.visitInsn(returnType.getOpcode(Opcodes.IRETURN));
		mv.visitLabel(handler);
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(AgentConstants.class), "logError", "(Ljava/lang/Throwable;)V", false);
		if (returnType.getSort() != Type.VOID) {
			int unchanged = -1;
			for (int i = 0, s = 0; i < arguments.length; s += arguments[i].getSize(), i++) {
				if (arguments[i].equals(returnType)) {
					unchanged = s;
				}
			}
			if (unchanged >= 0) {
				mv.visitVarInsn(returnType.getOpcode(Opcodes.ILOAD), unchanged);
			} else {
				switch (returnType.getSort()) {
				case Type.LONG:
					mv.visitInsn(Opcodes.LCONST_0);
					break;
				case Type.FLOAT:
					mv.visitInsn(Opcodes.FCONST_0);
					break;
				case Type.DOUBLE:
					mv.visitInsn(Opcodes.DCONST_0);
					break;
				case Type.OBJECT:
				case Type.ARRAY:
					mv.visitInsn(Opcodes.ACONST_NULL);
					break;
				default:
					mv.visitInsn(Opcodes.ICONST_0);
				}
			}
		}
		mv.visitInsn(returnType.getOpcode(Opcodes.IRETURN));
		mv.visitMaxs(0, 0);
		mv.visitEnd();
	}
}
