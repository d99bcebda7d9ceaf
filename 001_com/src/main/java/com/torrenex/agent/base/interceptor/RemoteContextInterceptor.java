/*
 * Carries a call-tracking id across remote invocations using per-thread ContextState. On the
 * sending side, startTrackedCall or writeContextMap loads abbrevId and abbrevSequence from the
 * recorder's tracker. The id is then written either as a prefixed string into the request's
 * abbrevs object or as a map entry under contextKey, and finishTrackedCall clears it. On the
 * receiving side, the id is parsed from abbrevs, from a trailing Map argument or from a result's
 * context data, a node is entered, and its handle stays in trackingHandle until a release method
 * hands it back. Reflective members are found by name and cached in ReflectionAccessors, and each
 * read is retried in privileged mode after an IllegalArgumentException.
 */
package com.torrenex.agent.base.interceptor;

import com.torrenex.agent.base.calltree.MetricKey;
import com.torrenex.agent.base.flags.MetricId;
import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.base.util.InterceptionDefinition;
import com.torrenex.agent.base.util.reflect.ReflectionUtil;
import com.torrenex.agent.base.util.reflect.ReflectiveLookup;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;

public class RemoteContextInterceptor extends RecordingInterceptor {
	/**
	 * Default prefix and map key, used when the no-argument constructor is called.
	 */
	private static final String REMOTE_KEY = "__ejt.rcs";
	public static final String PROCESS_KEY = "__ejt.pcs";
	/**
	 * Each thread gets its own ContextState on its first get, so one thread's ids, handle and
	 * skipping flag are not seen by another.
	 */
	private ThreadLocal<ContextState> state = new ThreadLocal<ContextState>() {
		protected ContextState createState() {
			return new ContextState();
		}

		@Override
		protected ContextState initialValue() {
			return createState();
		}
	};
	/**
	 * Serves both as the prefix of the abbrev string and as the key in context-data maps; a reader
	 * finds an id only if the writer used the same key.
	 */
	private final String contextKey;

	public RemoteContextInterceptor(String contextKey) {
		super(false);
		this.contextKey = contextKey;
	}

	public RemoteContextInterceptor() {
		super(true);
		contextKey = REMOTE_KEY;
	}

	private ContextState currentState() {
		return state.get();
	}

	/**
	 * While this is set, startTrackedCall leaves the stored id untouched; propagateContext and
	 * writeContextMap do not check it.
	 */
	public void beginSkipping(Class clzz, Object tree) {
		currentState().skipping = true;
	}

	public void endSkipping(Class clzz) {
		currentState().skipping = false;
	}

	/**
	 * Does nothing unless an id was restored earlier on this thread; an abbrevId of 0 means no id.
	 */
	public void writeContextHeader(Class clzz, Object tree, Object args) {
		if (isRemoteTracking()) {
			ContextState state = currentState();
			int abbrevId = state.abbrevId;
			if (abbrevId != 0 && args != null) {
				try {
					writeAbbrevHeader(state, false, args, abbrevId, state.abbrevSequence);
				} catch (IllegalArgumentException e) {
					// retry with privileged access
					writeAbbrevHeader(state, true, args, abbrevId, state.abbrevSequence);
				}
			}
		}
	}

	/**
	 * Calls getAbbrevs on the argument, then calls addAbbrev(Object) on the returned object with
	 * contextKey followed by the encoded id and time. A null abbrevs object means nothing is
	 * written.
	 */
	private void writeAbbrevHeader(ContextState state, boolean privileged, Object args, int abbrevId, long time) {
		ReflectionAccessors sender = (ReflectionAccessors) state.get(args, privileged);
		// The unset sentinel marks a method not yet looked up, so the search runs only on first
		// use for this accessor.
		if (sender.abbrevsMethod == ReflectiveLookup.unsetMethod) {
			sender.abbrevsMethod = ReflectionUtil.findMethodPrivileged(args.getClass(), "getAbbrevs").method;
		}
		Object abbrevs = sender.invokeMethod(privileged, sender.abbrevsMethod, args);
		if (abbrevs != null) {
			if (sender.addAbbrevMethod == ReflectiveLookup.unsetMethod) {
				sender.addAbbrevMethod = ReflectionUtil.findMethodPrivileged(abbrevs.getClass(), "addAbbrev", Object.class).method;
			}
			sender.invokeMethodWithArgs(privileged, sender.addAbbrevMethod, abbrevs, contextKey + MetricId.encodeIndexAndTime(abbrevId, time));
		}
	}

	/**
	 * Returns the first String in the abbrevs collection that starts with contextKey, parsed after
	 * the prefix. With the default 9-character key, "__ejt.rcs" followed by X yields
	 * MetricKey.parse(X). Returns null when the value is not a Collection or no entry matches.
	 */
	private MetricKey readTrackingId(ContextState state, boolean privileged, Object args) {
		Object abbrevs = ((ReflectionAccessors) state.get(args, privileged)).readAbbrevs(privileged, args);
		if (abbrevs instanceof Collection) {
			for (Object item : (Collection) abbrevs) {
				if (item instanceof String) {
					String abbrev = (String) item;
					if (abbrev.startsWith(contextKey)) {
						return MetricKey.parse(abbrev.substring(contextKey.length()));
					}
				}
			}
		}
		return null;
	}

	/**
	 * An id found in the request's abbrevs opens a node with the parsed key, and its handle is
	 * kept for a later release. A null key leaves trackingHandle as it was.
	 */
	public void enterRemoteTrace(Class clzz, Object tree, Object args) {
		if (isRemoteTracking() && args != null) {
			ContextState state = currentState();
			MetricKey key;
			try {
				key = readTrackingId(state, false, args);
			} catch (IllegalArgumentException e) {
				// retry with privileged access
				key = readTrackingId(state, true, args);
			}
			if (key != null) {
				state.trackingHandle = getInterceptorRecorder().getState().enterNode(key, 5, false);
			}
		}
	}

	public void releaseRemoteTrace(Class clzz) {
		releaseTrackingId();
	}

	/**
	 * Only the last argument is examined, and only when it is a Map; an empty array is skipped by
	 * the length check.
	 */
	public void readContextFromArgs(Class clzz, Object tree, Object[] args) {
		if (isRemoteTracking() && args != null) {
			if (args.length > 0 && args[args.length - 1] instanceof Map) {
				readContextMap((Map) args[args.length - 1]);
			}
		}
	}

	/**
	 * Expects the value under contextKey to be the encoded id without a prefix, as writeContextMap
	 * stores it. A node is entered only when no outbound id is set on this thread (abbrevId 0). A
	 * value that parses to a null key is ignored.
	 */
	@SuppressWarnings("unchecked")
	private void readContextMap(Map map) {
		Object value = map.get(contextKey);
		if (value instanceof String) {
			MetricKey key = MetricKey.parse((String) value);
			ContextState state = currentState();
			if (key != null && state.abbrevId == 0) {
				state.trackingHandle = getInterceptorRecorder().getState().enterNode(key, 5, false);
			}
		}
	}

	public void releaseRemoteTraceOnError(Class clzz) {
		releaseTrackingId();
	}

	/**
	 * Shared by all three release entry points. Taking the handle zeroes it first, so a second
	 * release on the same thread finds 0 and does nothing.
	 */
	private void releaseTrackingId() {
		long trackId = currentState().takeTrackingHandle();
		if (trackId != 0) {
			getInterceptorRecorder().getState().releaseObject(trackId, null);
		}
	}

	/**
	 * Loads this thread's outbound id from the tracker registered for the class name and method. A
	 * null tracker resets the id to 0, so later writes add nothing.
	 */
	public void startTrackedCall(String methodName, Class clzz, Object tree) {
		if (isRemoteTrackingUpdatePossible()) {
			ContextState state = currentState();
			if (!state.skipping) {
				state.restoreAbbrev(getInterceptorRecorder().getState().getTracker(clzz.getName(), methodName, false));
			}
		}
	}

	public void endTrackedCall(String methodName, Class clzz) {
		finishTrackedCall();
	}

	/**
	 * Writes the id into the map returned by the argument's getContextData.
	 */
	public void propagateContext(Class clzz, Object tree, Object args) {
		if (isRemoteTrackingUpdatePossible()) {
			ContextState state = currentState();
			writeContextMap(clzz, state, state.readContextDataMapOf(args));
		}
	}

	/**
	 * For a non-null map, restores the id from the tracker registered under "processInvocation",
	 * overwriting any id set by startTrackedCall. For example, a tracker with probe index 7 and
	 * timestamp T puts contextKey mapped to encodeIndexAndTime(7, T). A null map leaves the state
	 * unchanged.
	 */
	public void writeContextMap(Class clzz, ContextState state, Map map) {
		if (map != null) {
			state.restoreAbbrev(getInterceptorRecorder().getState().getTracker(clzz.getName(), "processInvocation", false));
			if (state.abbrevId != 0) {
				map.put(contextKey, MetricId.encodeIndexAndTime(state.abbrevId, state.abbrevSequence));
			}
		}
	}

	public void endTrackedCallOnError(Class clzz) {
		finishTrackedCall();
	}
	
	/**
	 * Calls getContextData on the returned object and, if the result is a Map, handles it like an
	 * inbound argument map.
	 */
	public void readContextFromResult(Class clzz, Object tree, Object result) {
		if (isRemoteTracking() && result != null) {
			ContextState state = currentState();
			Object data = state.readContextFields(result);
			if (data instanceof Map) {
				readContextMap((Map) data);
			}
		}
	}

	public void releaseRemoteTraceOnReturn(Class clzz) {
		releaseTrackingId();
	}

	/**
	 * Reaches the map through sender.getClientInvocationContext().getContextData(); a null context
	 * gives a null map, so nothing is written.
	 */
	public void propagateResponseContext(Class clzz, Object tree, Object sender) {
		if (isRemoteTrackingUpdatePossible() && sender != null) {
			ContextState state = currentState();
			writeContextMap(clzz, state, state.readClientContextMap(sender));
		}
	}

	public void finishTrackedCallOnReturn(Class clzz) {
		finishTrackedCall();
	}
	
	/**
	 * Clears the outbound id and its sequence. The recorder's onReset runs only if an id was
	 * actually set, so a call that had no tracker causes no reset.
	 */
	private void finishTrackedCall() {
		if (currentState().takeAbbrevId() != 0) {
			getInterceptorRecorder().getState().onReset();
		}
	}

	/**
	 * Each entry names the intercepted class, method and JVM descriptor, a priority value and a
	 * handler target name. setEnterParameterIndices picks which argument is passed on entry, and
	 * passAllArguments passes every argument.
	 */
	public InterceptionMethod[] getInterceptionMethods() {
		return new InterceptionMethod[] {
				// weblogic.rjvm.MsgAbbrevJVMConnection.writeMsgAbbrevs(MsgAbbrevOutputStream)
				new InterceptionDefinition(
						"weblogic/rjvm/MsgAbbrevJVMConnection",
						"writeMsgAbbrevs",
						"(Lweblogic/rjvm/MsgAbbrevOutputStream;)V",
						6144).setTargetMethodName("wlWriteMsgAbbrevs").setEnterParameterIndices(new int[] {0}),
				// weblogic.rjvm.BasicOutboundRequest.sendOneWay()
				new InterceptionDefinition("weblogic/rjvm/BasicOutboundRequest", "sendOneWay", "()V",
						16640).setTargetMethodName("client_sendOneWay"),
				// weblogic.rjvm.BasicOutboundRequest.sendReceive
				new InterceptionDefinition("weblogic/rjvm/BasicOutboundRequest", "sendReceive", null,
						16640).setTargetMethodName("client_sendReceive"),
				// weblogic.rjvm.BasicOutboundRequest.sendAsync
				new InterceptionDefinition("weblogic/rjvm/BasicOutboundRequest", "sendAsync", null,
						16640).setTargetMethodName("client_sendAsync"),
				// weblogic.rmi.internal.BasicServerRef.invoke
				new InterceptionDefinition("weblogic/rmi/internal/BasicServerRef", "invoke",
						"(Lweblogic/rmi/extensions/server/RuntimeMethodDescriptor;Lweblogic/rmi/spi/InboundRequest;Lweblogic/rmi/spi/OutboundResponse;)V",
						16640).setTargetMethodName("wlServer").setEnterParameterIndices(new int[] {1}),
				// weblogic.rmi.internal.ActivatableServerRef.invoke
				new InterceptionDefinition("weblogic/rmi/internal/ActivatableServerRef", "invoke",
						"(Lweblogic/rmi/extensions/server/RuntimeMethodDescriptor;Lweblogic/rmi/spi/InboundRequest;Lweblogic/rmi/spi/OutboundResponse;)V",
						16640).setTargetMethodName("wlServer").setEnterParameterIndices(new int[] {1}),
				// weblogic.rmi.internal.activation.ActivatableServerRef.invoke
				new InterceptionDefinition("weblogic/rmi/internal/activation/ActivatableServerRef", "invoke",
						"(Lweblogic/rmi/extensions/server/RuntimeMethodDescriptor;Lweblogic/rmi/spi/InboundRequest;Lweblogic/rmi/spi/OutboundResponse;)V",
						16640).setTargetMethodName("wlServer").setEnterParameterIndices(new int[] {1}),
				// weblogic.jndi.internal.WLContextImpl.lookup(Name, String)
				new InterceptionDefinition("weblogic.jndi.internal.WLContextImpl", "lookup",
						"(Ljavax/naming/Name;Ljava/lang/String;)Ljava/lang/Object;", 16640).setTargetMethodName("wlLookup"),
				// org.jboss.ejb.client.remoting.RemotingConnectionEJBReceiver.processInvocation(clientContext, receiverContext)
				new InterceptionDefinition("org.jboss.ejb.client.remoting.RemotingConnectionEJBReceiver",
						"processInvocation",
						"(Lorg/jboss/ejb/client/EJBClientInvocationContext;Lorg/jboss/ejb/client/EJBReceiverInvocationContext;)V",
						16640).setTargetMethodName("jbClient").setEnterParameterIndices(new int[] {0}),
				// org.jboss.ejb.protocol.remote.RemoteEJBReceiver.processInvocation(context)
				new InterceptionDefinition("org.jboss.ejb.protocol.remote.RemoteEJBReceiver", "processInvocation",
						"(Lorg/jboss/ejb/client/EJBReceiverInvocationContext;)V",
						16640).setTargetMethodName("jbClient11").setEnterParameterIndices(new int[] {0}),
				// org/jboss/as/ejb3/remote/protocol/versionone/MethodInvocationMessageHandler.invokeMethod(...)
				new InterceptionDefinition("org/jboss/as/ejb3/remote/protocol/versionone/MethodInvocationMessageHandler",
						"invokeMethod", null, 16640).setTargetMethodName("jbServer").passAllArguments(),
				// org.jboss.as.ejb3.remote.AssociationImpl.invokeWithIdentity(ComponentView,
				// InterceptorContext, SecurityIdentity)
				new InterceptionDefinition("org.jboss.as.ejb3.remote.AssociationImpl", "invokeWithIdentity",
						"(Lorg/jboss/as/ee/component/ComponentView;Lorg/jboss/invocation/InterceptorContext;Lorg/wildfly/security/auth/server/SecurityIdentity;)Ljava/lang/Object;",
						16640).setTargetMethodName("jbServer11").setEnterParameterIndices(new int[] {1}),
		};
	}

	/**
	 * Reflective handles for context-carrying objects. Each starts at the unset sentinel and is
	 * stored back from resolveMethod, resolveDeclaredMethod or resolveField, so later calls pass
	 * the found member in again. writeAbbrevHeader fills abbrevsMethod and addAbbrevMethod
	 * directly.
	 */
	static class ReflectionAccessors extends ReflectiveLookup {

		private Method contextDataMethod = unsetMethod;
		private Method abbrevsMethod = unsetMethod;
		private Method addAbbrevMethod = unsetMethod;
		private Method abbrevsGetterMethod = unsetMethod;
		private Field abbrevsField = unsetField;
		public Method clientInvocationContextMethod = unsetMethod;
		public Method contextDataOfCtxMethod = unsetMethod;
		public Method directContextDataMethod = unsetMethod;

		/**
		 * Two-step read: getClientInvocationContext on the sender, then getContextData on that
		 * context. Returns null if the context is null.
		 */
		public Map readClientContext(boolean privileged, Object sender) {
			clientInvocationContextMethod = resolveMethod(clientInvocationContextMethod, sender.getClass(),
					"getClientInvocationContext");
			Object context = invokeMethod(privileged, clientInvocationContextMethod, sender);
			if (context != null) {
				contextDataOfCtxMethod = resolveMethod(contextDataOfCtxMethod, context.getClass(), "getContextData");
				return (Map) invokeMethod(privileged, contextDataOfCtxMethod, context);
			}
			return null;
		}

		/**
		 * Returns whatever getContextData yields; the caller checks for a Map.
		 */
		public Object readContextObject(boolean privileged, Object result) {
			directContextDataMethod = resolveMethod(directContextDataMethod, result.getClass(), "getContextData");
			return invokeMethod(privileged, directContextDataMethod, result);
		}

		/**
		 * Makes the same call as readContextObject, but with its own cached method and a cast to
		 * Map, so a non-Map value throws ClassCastException.
		 */
		public Map readContextDataMap(boolean privileged, Object args) {
			contextDataMethod = resolveMethod(contextDataMethod, args.getClass(), "getContextData");
			return (Map) invokeMethod(privileged, contextDataMethod, args);
		}

		/**
		 * Calls the declared getAbbrevs and returns the value of that object's "abbrevs" field
		 * rather than the object itself; readTrackingId expects a Collection. It uses its own
		 * cached getter, separate from the one writeAbbrevHeader fills.
		 */
		public Object readAbbrevs(boolean privileged, Object args) {
			abbrevsGetterMethod = resolveDeclaredMethod(abbrevsGetterMethod, args.getClass(), "getAbbrevs");
			Object abbrevs = invokeMethod(privileged, abbrevsGetterMethod, args);
			if (abbrevs != null) {
				abbrevsField = resolveField(abbrevsField, abbrevs.getClass(), "abbrevs");
				return getFieldValue(privileged, abbrevsField, abbrevs);
			}
			return null;
		}

	}

	/**
	 * Per-thread state: the outbound id (abbrevId, with abbrevSequence as its time), the inbound
	 * node handle and the skipping flag, plus the accessor cache inherited from CachedLookup.
	 */
	private static class ContextState extends ReflectiveLookup.CachedLookup {
		public int abbrevId;
		public long abbrevSequence;
		public long trackingHandle;
		private boolean skipping;

		protected ReflectionAccessors newAccessor() {
			return new ReflectionAccessors();
		}

		/**
		 * Returns the current id and resets both id and sequence to 0, so the pair is cleared
		 * together.
		 */
		public int takeAbbrevId() {
			int taken = abbrevId;
			abbrevId = 0;
			abbrevSequence = 0;
			return taken;
		}
		
		public long takeTrackingHandle() {
			long taken = this.trackingHandle;
			this.trackingHandle = 0;
			return taken;
		}

		/**
		 * Each of these three readers first tries unprivileged access and repeats with privileged
		 * access after an IllegalArgumentException; a second exception propagates to the caller.
		 */
		public Map readClientContextMap(Object result) {
			try {
				return ((ReflectionAccessors) get(result, false)).readClientContext(false, result);
			} catch (IllegalArgumentException e) {
				return ((ReflectionAccessors) get(result, true)).readClientContext(true, result);
			}
		}
		
		public Object readContextFields(Object args) {
			try {
				return ((ReflectionAccessors) get(args, false)).readContextObject(false, args);
			} catch (IllegalArgumentException e) {
				return ((ReflectionAccessors) get(args, true)).readContextObject(true, args);
			}
		}
		
		public Map readContextDataMapOf(Object args) {
			try {
				return ((ReflectionAccessors) get(args, false)).readContextDataMap(false, args);
			} catch (IllegalArgumentException e) {
				return ((ReflectionAccessors) get(args, true)).readContextDataMap(true, args);
			}
		}

		/**
		 * A null id clears both fields. Otherwise the probe index becomes abbrevId and the
		 * timestamp becomes abbrevSequence.
		 */
		public void restoreAbbrev(MetricId restoredId) {
			if (restoredId == null) {
				abbrevId = 0;
				abbrevSequence = 0;
			} else {
				abbrevId = restoredId.getProbeIndex();
				abbrevSequence = restoredId.getTimestamp();
			}
		}

		/**
		 * Returns a fresh ReflectionAccessors; the casts on results of get in this file depend on
		 * that.
		 */
		@Override
		protected Object create() {
			return newAccessor();
		}

	}

}
