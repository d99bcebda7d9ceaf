/*
 * Per-probe runtime state that instrumented code talks to. It wraps the interceptor and builds a
 * recorder reflectively from a class the caller names. Span building, value lookups and event
 * recording are mostly forwarded to that recorder. Spans come from newSpan as entry (type 1), exit
 * (type 2) or argument (10 plus ordinal) events, and can be tied to a ControlObject found through
 * lookupValue. It also keeps an enabled/disabled state, a stack of pending spans, and a per-thread
 * cache of type-assignability checks used by isTraced.
 */
package com.torrenex.agent.base.interception2;

import com.torrenex.agent.base.AgentBridge;
import com.torrenex.agent.base.interception.Arguments;
import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.base.interception.Interceptor;
import com.torrenex.agent.base.interception.MetaDataAware;
import com.torrenex.agent.base.interception.Span;
import com.torrenex.agent.base.interception.ThreadStack;
import com.torrenex.agent.base.flags.BaseConfig;
import com.torrenex.agent.base.flags.ClassRegistry;
import com.torrenex.agent.base.flags.MetricHandle;
import com.torrenex.agent.base.flags.Session;
import com.torrenex.agent.base.calltree.ControlObject;
import com.torrenex.agent.base.calltree.NodeView;
import com.torrenex.agent.base.calltree.ProbeDescriptor;
import com.torrenex.agent.base.event.BaseProbeEvent;
import com.torrenex.agent.base.event.DurationEvent;
import com.torrenex.agent.base.event.EventType;
import com.torrenex.agent.base.metrics.Metric;
import com.torrenex.agent.base.metrics.ValueMetric;
import com.torrenex.agent.base.support.InstrumentationState;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * All state needed to control the dynamic operation of a
 * probe.
 *
 */
public class ProbeContext extends AbstractInterceptor implements Session {

	/**
	 * A hook id equal to this is refused by startSpanWithValue.
	 */
	public static final int MAX_ID = Integer.MAX_VALUE;
	
	private final AbstractRecorder recorder;
	/**
	 * This is either the recorder itself, when its class is a DataRecorder, or a separate
	 * DataRecorder. isEnabled, discardValue, describeValue and flush use this field, while the
	 * other operations use recorder.
	 */
	private final DataRecorder dataRecorder;
	
	private InstrumentationState state = InstrumentationState.ENABLED;
	/**
	 * When set, this makes isInactive true whatever state setConfiguration assigns.
	 */
	private boolean forceDisabled;
	
	private final ProbeDescriptor metaData;
	private final int hookId;
	private final Map attributes = new HashMap();
	private String name;
	/**
	 * pushSpan adds to this stack; popSpan and currentSpan work on its top.
	 */
	private final ThreadStack<Span> pendingEvents = new ThreadStack<Span>();
	// per-thread cache of isAssignableTo results, keyed by class and type name
	private final ThreadLocal<Map<Class, Map<String, Boolean>>> classCache = new ThreadLocal<Map<Class, Map<String, Boolean>>>() {

		protected Map<Class, Map<String, Boolean>> createMap() {
			// Weak keys mean cached entries do not keep caller classes reachable.
			return new WeakHashMap<Class, Map<String, Boolean>>();
		}

		protected Map<Class, Map<String, Boolean>> initialValue() {
			return createMap();
		}
	};

	public ProbeContext(String name, Class<? extends AbstractRecorder> recorderClass, MetaDataAware metaData, int hookId, boolean forceDisabled) {
		this(name, recorderClass, metaData, hookId);
		// This is set only after the full constructor has run, so the recorder never sees it
		// during construction.
		this.forceDisabled = forceDisabled;
	}
	
	public ProbeContext(String name, Class<? extends AbstractRecorder> recorderClass, MetaDataAware metaData, int hookId) {
		super(metaData);
		this.hookId = hookId;
		this.name = name;
		// The descriptor must be assigned before the recorder is built, because getMetaData() is
		// passed to the recorder constructor. A non-ProbeDescriptor metadata object throws
		// ClassCastException here.
		if (metaData != null) {
			this.metaData = (ProbeDescriptor)metaData.getMetaData();
			if (metaData instanceof MetricHandle) {
				((MetricHandle)metaData).setContext(this);
			}
		} else {
			this.metaData = null;
		}
		try {
			// The recorder class needs a public constructor taking (MetaDataAware,
			// ProbeDescriptor, int, ProbeContext). Any failure, including an exception thrown
			// inside that constructor, is rethrown as a RuntimeException. The recorder receives
			// this context while dataRecorder is still unset.
			recorder = recorderClass.getConstructor(MetaDataAware.class, ProbeDescriptor.class, Integer.TYPE, ProbeContext.class).
					newInstance(metaData, getMetaData(), hookId, this);
			if (metaData instanceof MetricHandle) {
				((MetricHandle)metaData).setRecorder(recorder);
			}
		} catch (Throwable ex) {
			throw new RuntimeException(ex);
		} 
		// Otherwise a second, separate DataRecorder is built with the same arguments, so both
		// recorders exist side by side.
		if (DataRecorder.class.isAssignableFrom(recorderClass)) {
			dataRecorder = (DataRecorder)recorder;
		} else {
			dataRecorder = new DataRecorder(metaData, getMetaData(), hookId, this);
		}
		// The display flags (aggregated, summary, stacked, sorted) stay on the descriptor, which
		// the DataRecorder was built with.
	}
	
	public String calleeName(String className) {
		// A handle's override name takes precedence; otherwise the base class builds the argument
		// followed by P, the hook id and Callee.
		if (interceptor instanceof MetricHandle) {
			String overrideTargetClassName = ((MetricHandle)interceptor).getOverrideTargetClassName(className);
			if (overrideTargetClassName != null) {
				return overrideTargetClassName;
			}
		}
		return super.calleeName(className);
	}
	
	public String getName() {
		return name;
	}
	
	public ClassRegistry getStatistics() {
		return recorder.getStatistics();
	}
	
	public DataRecorder getDataRecorder() {
		return dataRecorder;
	}
	
	public AbstractRecorder getRecorder() {
		return recorder;
	}
	
	public void setConfiguration(BaseConfig config, InstrumentationState newState, boolean recursive) {
		// UNCHANGED keeps the current state, but the handle is still called with UNCHANGED and the
		// config.
		if (newState != InstrumentationState.UNCHANGED)  {
			this.state = newState;
		}
		if (interceptor instanceof MetricHandle) {
			((MetricHandle)interceptor).setConfiguration(config, newState, recursive);
		}
	}

	public void onEnter(Object instance, Class suppliedCaller, String messageClass, String message, String signature, Object[] args) throws Throwable {
		((Interceptor)interceptor).interceptionEnter(this, instance, suppliedCaller, messageClass, message, signature, args);
	}

	public void onExit(Class suppliedCaller, String messageClass, String message, String signature, Object returnValue) throws Throwable {
		((Interceptor)interceptor).interceptionExit(this, suppliedCaller, messageClass, message, signature, returnValue);
	}

	public void onExceptionExit(Class suppliedCaller, String messageClass, String message, String signature, Throwable exception)
			throws Throwable {
		((Interceptor)interceptor).interceptionExceptionExit(this, suppliedCaller, messageClass, message, signature, exception);
	}

	public boolean isEnabledFor(String myClass) {
		// Every class name is accepted here, unlike ContextInterceptor, which asks its context.
		return true;
	}

	public ProbeDescriptor getMetaData() {
		return metaData;
	}

	public int getHookId() {
		return hookId;
	}

	public boolean isInactive() {
		// Every state other than DISABLED counts as active unless forceDisabled is set.
		return forceDisabled || state == InstrumentationState.DISABLED;
	}

	public boolean isActive() {
		return !isInactive();
	}

	public int getId() {
		return getHookId();
	}

	public Span startSpan(String namePattern) {
		return startSpanWithValue(namePattern, null);
	}

	public Span startSpanWithValue(String namePattern, Object payload) {
		if (hookId == MAX_ID) {
			throw new UnsupportedOperationException("Return an InterceptorMetaData object in getMetaData to be able to add payload");
		}
		// The new ValueMetric is handed to recorder.finishEvent before it is returned to the
		// caller.
		ValueMetric x = new ValueMetric(this, namePattern, payload, hookId);
		recorder.finishEvent(x);
		return x;
	}

	public void pushSpan(Span event) {
		pendingEvents.push(event);
	}

	/**
	 * Removes the innermost pending span; the argument names the span the caller ends.
	 */
	public void popSpan(Span event) {
		// With an empty stack this does nothing, so unmatched pops are silent.
		if (!pendingEvents.isEmpty()) {
			pendingEvents.pop();
		}
	}

	public Span currentSpan() {
		return pendingEvents.isEmpty() ? null : pendingEvents.peek();
	}

	public boolean isPendingEmpty() {
		return pendingEvents.isEmpty();
	}

	public void recordEvent(Span event) {
		recordEvent(null, event);
	}

	public void recordEvent(AgentBridge ar, Span event) {
		recorder.recordEvent(ar, (Metric)event);
	}

	private DurationEvent createSpan(AgentBridge ar, int type, Object value) {
		// Type 1 sets updateBase and type 2 sets returnLast; types 10 and up set neither, so
		// enterSpanAt with ordinal 2 gives type 12 with both flags false. The private lookup
		// passes makeLast false. A null value skips the lookup, and the span carries no extra
		// data.
		DurationEvent result = newSpan(type);
		if (value != null) {
			result.setExtraData(lookupValue(ar, value, type  == 1, type == 2));
		}
		return result;
	}

	private DurationEvent attachSpan(AgentBridge ar, int type, Metric span, Object value) {
		// The event returned is whatever setFromMetric returns for the new span built from the
		// given metric.
		return createSpan(ar, type, value).setFromMetric(span);
	}

	public Arguments enterSpan(AgentBridge ar, Span span, Object value) {
		return attachSpan(ar, 1, (Metric)span, value);
	}

	public Arguments exitSpan(AgentBridge ar, Span span, Object value) {
		return attachSpan(ar, 2, (Metric)span, value);
	}

	public Arguments enterSpanAt(AgentBridge ar, Span event, int ordinal, Object value) {
		return attachSpan(ar, 10 + ordinal, (Metric)event, value);
	}
	
	public Arguments enterNamedSpan(AgentBridge ar, String namePattern, Object value) {
		return createSpan(ar, 1, value).withDescriptor(this, namePattern);
	}
	
	public Arguments enterNamedSpan(AgentBridge ar, String namePattern, Object value, Object[] parameters) {
		return enterNamedSpan(ar, namePattern, value, 0, parameters);
	}
	
	public Arguments invokeWith(String namePattern, Object value, Object[] parameters) {
		return enterNamedSpan(null, namePattern, value, parameters);
	}
	
	public Arguments createPayload(Span span, Object value) {
		return enterSpan(null, span, value);
	}
	
	public Arguments createNamedPayload(Span span, Object value) {
		return exitSpan(null, span, value);
	}
	
	public Arguments createIndexedPayload(Span event, int ordinal, Object value) {
		return enterSpanAt(null, event, ordinal, value);
	}
	
	/**
	 * This builds an entry span (type 1); exitNamedSpan with an AgentBridge
	 * builds type 2.
	 */
	public Arguments addAttribute(String namePattern, Object value) {
		return enterNamedSpan(null, namePattern, value);
	}
	
	public Arguments enterNamedSpan(String namePattern) {
		return createSpan(null, 1, null).withDescriptor(this, namePattern);
	}
	
	public Arguments enterNamedSpan(String namePattern, Object obj, int type, Object[] parameters) {
		return enterNamedSpan(null, namePattern, obj, type, parameters);
	}
	
	public Arguments enterNamedSpan(AgentBridge ar, String namePattern, Object obj,
			int type, Object[] parameters) {
		// The span is always type 1, and the type argument goes to the ControlObject instead. When
		// the lookup returns null, the span keeps no extra data and the parameters are dropped.
		DurationEvent result = newSpan(1);
		if (obj != null) {
			ControlObject co = lookupValue(ar, obj, true, false);
			if (co != null) {
				result.setExtraData(co);
				co.setType(type);
				co.setAdditionalData(parameters);
			}
		}
		return result.withDescriptor(this, namePattern);
	}

	public Arguments exitSpan(Object obj) {
		return exitSpanValue(null, obj);
	}

	public Arguments exitSpanValue(AgentBridge ar, Object obj) {
		DurationEvent result = newSpan(2);
		// The span is named after the entry's descriptor through String.valueOf, so a null
		// descriptor yields the name "null"; when no entry is found, the name is null.
		ControlObject co = lookupValue(ar, obj, false, true);
		if (co != null) {
			result.setExtraData(co);
			result.withDescriptor(this, String.valueOf(co.getDescriptor()));
		} else {
			result.withDescriptor(this, null);
		}
		return result;
	}

	public Arguments exitSpanWith(ControlObject controlObject) {
		// controlObject must not be null, because its descriptor is read without a check.
		DurationEvent result = newSpan(2);
		result.setExtraData(controlObject);
		result.withDescriptor(this, String.valueOf(controlObject.getDescriptor()));
		return result;
	}
	
	
	public void finishSpan(AgentBridge ar, Object obj) {
		// State 3 marks a finished value, as resolveValue does for a negative ordinal; a value
		// with no entry is ignored.
		ControlObject co = lookupValue(ar, obj, false, false, false);
		if (co != null) {
			co.setState(3);
		}
	}


	public void setArgument(Object obj, int ordinal) {
		recordValueAt(null, obj, ordinal, false);
	}

	public void recordValueAt(AgentBridge ar, Object obj, int ordinal) {
		recordValueAt(ar, obj, ordinal, false);
	}

	public void recordValueAt(AgentBridge ar, Object obj, int ordinal, boolean updateBase) {
		ControlObject co = lookupValue(ar, obj, false, false, updateBase);
		if (co != null) {
			// The state is the ordinal plus 10, so ordinal 0 gives 10, matching the span types
			// built by enterSpanAt.
			co.setState(ordinal + 10);
		}
	}

	public String describe(Object obj) {
		return formatValue(null, obj);
	}

	public String formatValue(AgentBridge ar, Object obj) {
		// Null is returned for a null object, for a missing entry, or for an entry without a
		// descriptor; otherwise the descriptor's toString is returned.
		if (obj == null) {
			return null;
		}
		ControlObject co = lookupValue(ar, obj, false, false, false);
		if (co == null || co.getDescriptor() == null) {
			return null;
		}
		Object resolved = co.getDescriptor();
		return resolved == null ? null : resolved.toString();
	}


	public Object resolveValue(Object obj, int ordinal, boolean updateBase) {
		return resolveValue(null, obj, ordinal, updateBase);
	}

	public Object resolveValue(AgentBridge ar, Object obj,
			int ordinal, boolean updateBase) {
		// An ordinal of -1 or lower marks state 3; ordinal 0 and up marks ordinal plus 10, so
		// ordinal 1 gives 11. The entry's descriptor is returned.
		if (obj == null) {
			return null;
		}
		ControlObject co = lookupValue(ar, obj, false, false, updateBase);
		if (co != null) {
			co.setState(ordinal > -1 ? ordinal + 10 : 3);
			return co.getDescriptor();
		}
		return null;
	}

	public void registerEvent(Metric event) {
		// This maps onto recorder.addEvent, while finishEvent below maps onto
		// recorder.registerEvent.
		recorder.addEvent(event);
	}

	public void finishEvent(Metric event) {
		recorder.registerEvent(event);
	}

	public void addChild(Arguments event) {
		// addChild always uses recursion scope 1. completeSpan needs a DurationEvent, which every
		// builder here returns.
		completeSpan(event, 1);
	}

	public void completeSpan(Arguments event, int recursionScope) {
		recorder.completeSpan((DurationEvent)event, recursionScope);
	}

	public boolean isTraced(Class suppliedCaller,
			String messageClass) {
		// Results are cached per thread, per caller class and per type name. Example: the first
		// check of ArrayList against "java.util.List" computes TRUE and stores it, and later calls
		// on that thread read the map.
		Map classMap = (Map)classCache.get();
		Map classEntry = (Map)classMap.get(suppliedCaller);
		if (classEntry == null) {
			classEntry = new HashMap();
			classMap.put(suppliedCaller, classEntry);
		}
		Object cachedValue = classEntry.get(messageClass);
		Boolean methodInherited;
		if (cachedValue == null) {
			methodInherited = isAssignableTo(suppliedCaller, messageClass);
			classEntry.put(messageClass, methodInherited);
		} else {
			methodInherited = (Boolean)cachedValue;
		}
		return methodInherited.booleanValue();
	}

	public boolean matches(String messageClass, String message,
			String messageClass2, String message2) {
		// A null messageClass or message throws NullPointerException.
		return messageClass.equals(messageClass2)
			&& message.equals(message2);
	}

	public boolean isSuspended() {
		return recorder.isSuspended();
	}

	public static Boolean isAssignableTo(Class suppliedCaller, String messageClass) {
		// This walks interfaces, with their own superinterfaces, before the superclass chain. The
		// caller's own name is never compared, so a class is not assignable to itself here.
		// Example: ArrayList against "java.util.Collection" finds List, then finds Collection
		// among List's interfaces. An interface or Object with no match ends at a null superclass
		// and gives FALSE.
		Class[] inter = suppliedCaller.getInterfaces();
		for (int i = 0; i < inter.length; ++i) {
			Class iface = inter[i];
			if (iface.getName().equals(messageClass) || isAssignableTo(iface, messageClass)) {
				return Boolean.TRUE;
			}
		}
		Class superClass = suppliedCaller.getSuperclass();
		if (superClass == null) {
			return Boolean.FALSE;
		}
		return superClass.getName().equals(messageClass) ? Boolean.TRUE : isAssignableTo(superClass, messageClass);
	}

	public InterceptionMethod[] getInterceptionMethods() {
		return interceptor instanceof Interceptor ? 
				((Interceptor)interceptor).getInterceptionMethods() : null;
	}

	public Map getAttributes() {
		return attributes;
	}

	public ControlObject lookupValue(Object obj, Object planId, boolean updateBase, boolean returnLast) {
		// This goes straight to the recorder's planId overload, which takes no makeLast flag.
		return recorder.lookupValue(obj, planId, updateBase, returnLast);
	}

	public void flushValue(Object obj) {
		recorder.discardValue(obj);
	}

	public boolean isEnabled() {
		return dataRecorder.isEnabled();
	}

	public boolean isRecording() {
		return recorder.isRecording();
	}

	public boolean isProfiling() {
		return recorder.isProfiling();
	}

	public ControlObject lookupValue(AgentBridge ar, Object obj, boolean updateBase, boolean returnLast) {
		// makeLast is true here, while lookupValueQuiet passes false for all three flags.
		return lookupValue(ar, obj, updateBase, returnLast, true);
	}

	public ControlObject lookupValueQuiet(Object obj) {
		return lookupValue(null, obj, false, false, false);
	}

	private ControlObject lookupValue(AgentBridge ar, Object obj, boolean updateBase, boolean returnLast, boolean makeLast) {
		return recorder.lookupValue(ar, obj, updateBase, returnLast, makeLast);
	}

	public void discardValue(Object obj) {
		// This goes to dataRecorder, while flushValue goes to recorder.discardValue; the two
		// targets differ when the recorder class is not a DataRecorder.
		dataRecorder.discardValue(obj);
	}

	public NodeView describeValue(Object obj) {
		return dataRecorder.lookupEntry(obj);
	}

	public void flush() {
		dataRecorder.flush();
	}

	public InstrumentationState getState() {
		return state;
	}
	
	private DurationEvent newSpan(int type) {
		DurationEvent result;
		// Without a descriptor the span is a plain DurationEvent. Otherwise BaseProbeEvent.create
		// builds it from the descriptor's expanded flag and event kind, and the result must be a
		// DurationEvent or the cast fails.
		if (metaData == null) {
			result = new DurationEvent(type);
		} else {
			EventType eventKind = metaData.getMeta().getKind();
			result = (DurationEvent)BaseProbeEvent.create(type, metaData.getExpanded(), eventKind, true);
		}
		return result;
	}

	public Arguments setIndexedAttribute(String namePattern, int ordinal, Object value) {
		return enterNamedSpanAt(null, namePattern, ordinal, value);
	}

	public Arguments enterNamedSpanAt(AgentBridge ar, String namePattern, int ordinal, Object value) {
		// As with enterSpanAt, the span type is 10 plus the ordinal.
		return createSpan(ar, 10 + ordinal, value).withDescriptor(this, namePattern);
	}
	
	public Arguments exitNamedSpan(AgentBridge ar, String namePattern, Object value) {
		return createSpan(ar, 2, value).withDescriptor(this, namePattern);
	}
	
	public Arguments setAttribute(String namePattern, Object value) {
		return exitNamedSpan(null, namePattern, value);
	}
	
	public Arguments startSpanWith(String namePattern, ControlObject controlObject) {
		// No lookup is done; the given control object is attached as is to a type 1 span.
		DurationEvent result = (DurationEvent) newSpan(1).withDescriptor(this, namePattern);
		result.setExtraData(controlObject);
		return result;
	}

}
