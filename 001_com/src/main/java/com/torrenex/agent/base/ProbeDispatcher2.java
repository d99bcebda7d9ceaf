package com.torrenex.agent.base;

import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.base.flags.ErrorReporter;
import com.torrenex.agent.base.interception2.InterceptionHandler;
import com.torrenex.agent.base.util.ClassDefiner;
import com.torrenex.agent.base.util.InterceptionDefinition;
import com.torrenex.agent.base.util.Utf8KeyMap;
import com.torrenex.agent.base.util.collections.primitive.Cache;
import com.torrenex.agent.base.util.collections.primitive.HashIdMap;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Probe definitions are kept by interceptor id, so enter, exit and throw callbacks can find their
 * handler from the id alone.
 */
public class ProbeDispatcher2 {
	private static boolean enabled = false;

	/**
	 * This map stores definitions being instrumented, so that they can be
	 * retrieved for enter, exit and exception calls.
	 */
	private static Cache<InterceptionDefinition> probes = new HashIdMap<InterceptionDefinition>();

	/**
	 * Ids start at 1 and only increase, so ids are never reused within the life of this class.
	 */
	private static int nextId = 1;

	private static native void a(boolean useHighPriority, InterceptionDefinition[] probes,
			Field methodNameOfMethodDesc, Field signatureOfMethodDesc, Field classNameOfMethodDesc,
			Field enterParameterIndicesOfMethodProbe, Field parameterNamesOfMethodProbe,
			Field returnParameterIndexOfMethodProbe, Field stateDefinitionListOfMethodProbe,
			Field classNameOfMethodProbe, Field methodNameOfMethodProbe, Field modifiersOfMethodProbe,
			Field interceptorIdOfMethodProbe, Field exitIndexOfMethodProbe, Field entryIndicesOfMethodProbe,
			Field exitIndicesOfMethodProbe, Class<ProbeDispatcher2> agent, Method getProbeBindingsMethod,
			Method isProbeEnabledMethod, Method getProbeLevelMethod);

	private static native void a(Method mapAdder, Utf8KeyMap<Set<String>> nameMap, ByteBuffer masterBuffer,
			int size, Method setConverter);

	public static native void a(ClassLoader loader);

	/**
	 * Passes the map of names to the native side in a direct buffer.
	 * 
	 * @param probeNames
	 *            the names to register
	 */
	public static void registerNames(Map<String, Set<String>> probeNames) {
		try {
			Utf8KeyMap nameMap = new Utf8KeyMap(probeNames);
			// A direct buffer is used so native code can write into it without copying. It is
			// sized to the longest key of the name map.
			ByteBuffer b = ByteBuffer.allocateDirect(nameMap.getMaxLength());
			a(Set.class.getMethod("add", Object.class), nameMap, b, b.capacity(),
					Utf8KeyMap.lookupMethod());
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}

	public static void setEnabled(boolean enabled) {
		ProbeDispatcher2.enabled = enabled;
	}

	/**
	 * Called for each instrumented method on entry.
	 */
	public static void dispatchEnter(int interceptionId, Class clazz, String fileName, String className,
			String methodNameDesc, Object instance, Object[] parameters) {
		if (enabled) {
			// Unknown ids, probes without a handler and a disabled dispatcher are all silently
			// ignored. Handler failures are reported rather than passed back into the instrumented
			// method.
			InterceptionDefinition probe = probes.get(interceptionId);
			if (probe != null) {
				InterceptionHandler handler = probe.getInstrumentationTarget();
				if (handler != null) {
					try {
						handler.onEnter(instance, clazz, fileName, className, methodNameDesc, parameters);
					} catch (Throwable e) {
						ErrorReporter.handleError(e);
					}
				}
			}
		}
	}

	/**
	 * Called for each method that is instrumented and returns properly.
	 * 
	 * @param retval
	 *            the value with which the method returns
	 * @param interceptionId
	 *            the interception being called
	 * @param fileName
	 *            the file where the method comes from
	 * @param className
	 *            the name of the class in which the method is defined
	 * @param methodNameDesc
	 *            the name of the method concatenated with its signature
	 */
	public static void dispatchReturn(Object retval, int interceptionId, Class clazz, String fileName, String className,
			String methodNameDesc) {
		if (enabled) {
			InterceptionDefinition probe = probes.get(interceptionId);
			if (probe != null) {
				InterceptionHandler handler = probe.getInstrumentationTarget();
				if (handler != null) {
					try {
						handler.onExit(clazz, fileName, className, methodNameDesc, retval);
					} catch (Throwable e) {
						ErrorReporter.handleError(e);
					}
				}
			}
		}
	}

	/**
	 * Called for each method that is instrumented and raises an uncaught
	 * exception.
	 * 
	 * @param exception
	 *            the exception thrown by the method
	 * @param interceptionId
	 *            the interception being called
	 * @param fileName
	 *            the file where the method comes from
	 * @param className
	 *            the name of the class in which the method is defined
	 * @param methodNameDesc
	 *            the name of the method concatenated with its signature
	 */
	public static void dispatchThrow(Throwable exception, int interceptionId, Class clazz, String fileName,
			String className, String methodNameDesc) {
		if (enabled) {
			InterceptionDefinition probe = probes.get(interceptionId);
			if (probe != null) {
				InterceptionHandler handler = probe.getInstrumentationTarget();
				if (handler != null) {
					try {
						handler.onExceptionExit(clazz, fileName, className, methodNameDesc, exception);
					} catch (Throwable e) {
						ErrorReporter.handleError(e);
					}
				}
			}
		}
	}

	/**
	 * @return the current probe definitions
	 */
	public static Collection<InterceptionDefinition> getAllProbes() {
		return probes.values();
	}

	/**
	 * Maps each current probe definition to itself.
	 */
	private static Map<InterceptionDefinition, InterceptionDefinition> snapshotProbes() {
		Map<InterceptionDefinition, InterceptionDefinition> map = new HashMap<InterceptionDefinition, InterceptionDefinition>();

		for (InterceptionDefinition oldProbe : probes.values()) {
			map.put(oldProbe, oldProbe);
		}
		return map;
	}

	/**
	 * Update the current set of probes and re-register the fields with the
	 * native engine. New probes get a fresh id, probes already known keep
	 * theirs.
	 */
	public static void updateProbes(Set<InterceptionDefinition> newProbes) {
		HashIdMap<InterceptionDefinition> map = new HashIdMap<InterceptionDefinition>();
		// The old probes are snapshotted before the map is swapped. Lookups use
		// InterceptionDefinition equality, so an equal new definition inherits the old id.
		Map<InterceptionDefinition, InterceptionDefinition> oldSet = snapshotProbes();

		for (InterceptionDefinition probe : newProbes) {
			InterceptionDefinition oldProbe = oldSet.get(probe);
			if (oldProbe == null) {
				probe.setInterceptorId(nextId++);
			} else {
				probe.setInterceptorId(oldProbe.getInterceptorId());
			}
			map.put(probe.getInterceptorId(), probe);
		}

		/*
		 * Old probes that are not in the new set stay in the map, but are not
		 * registered with the native side.
		 */
		InterceptionDefinition[] allProbes = toProbeArray(map);
		for (InterceptionDefinition probe : oldSet.keySet()) {
			if (!newProbes.contains(probe)) {
				// Removed probes stay reachable by id, so calls already under way in old
				// instrumented code still find their handler.
				map.put(probe.getInterceptorId(), probe);
			}
		}
		probes = map;
		registerFields(allProbes, false);

		for (InterceptionDefinition def : probes.values()) {
			// Intercepted types are cleared on every definition, including the retained old ones.
			def.setInterceptedTypes((Set<InterceptionMethod>) null);
		}
	}

	/**
	 * Return true if such a probe is enabled. Looked up by name for the native
	 * side.
	 */
	public static boolean a(int interceptionId, String fileName) {
		InterceptionDefinition probe = probes.get(interceptionId);
		if (probe != null && probe.getInstrumentationTarget() != null) {
			return probe.getInstrumentationTarget().isEnabledFor(fileName);
		} else {
			return false;
		}
	}

	/**
	 * Get the intercepted methods of a probe definition. Looked up by name for
	 * the native side.
	 * 
	 * @param def
	 *            the probe definition
	 * @return an array of methods, or null if there are none.
	 */
	public static InterceptionMethod[] a(InterceptionDefinition def) {
		// A null set is passed on as null rather than as an empty array.
		Set<InterceptionMethod> interceptedTypes = def.getInterceptedTypes();
		if (interceptedTypes != null) {
			InterceptionMethod[] result = interceptedTypes
					.toArray(new InterceptionMethod[0]);
			return result;
		} else {
			return null;
		}
	}

	/**
	 * Get the level of the filter of the probe provided as an argument. Looked
	 * up by name for the native side.
	 */
	public static int b(InterceptionDefinition def) {
		ClassDefiner filter = def.getFilter();
		// A probe without a filter reports level 0.
		return filter != null ? filter.getLevel() : 0;
	}

	/**
	 * Passes the probes together with the reflective fields and methods the
	 * native side needs to the native engine.
	 */
	public static void registerFields(InterceptionDefinition[] probes, boolean fast) {
		try {
			// The field names and method signatures must match the declared members exactly. A
			// mismatch is only printed, and then nothing is registered with the native side.
			a(fast, probes, InterceptionMethod.class.getDeclaredField("methodName"),
					InterceptionMethod.class.getDeclaredField("methodSignature"),
					InterceptionMethod.class.getDeclaredField("className"),
					InterceptionDefinition.class.getDeclaredField("H"),
					InterceptionDefinition.class.getDeclaredField("J"),
					InterceptionDefinition.class.getDeclaredField("I"),
					InterceptionDefinition.class.getDeclaredField("R"),
					InterceptionDefinition.class.getDeclaredField("O"),
					InterceptionDefinition.class.getDeclaredField("N"),
					InterceptionDefinition.class.getDeclaredField("G"),
					InterceptionDefinition.class.getDeclaredField("K"),
					InterceptionDefinition.class.getDeclaredField("S"),
					InterceptionDefinition.class.getDeclaredField("T"),
					InterceptionDefinition.class.getDeclaredField("U"), ProbeDispatcher2.class,
					ProbeDispatcher2.class.getMethod("a", InterceptionDefinition.class),
					ProbeDispatcher2.class.getMethod("a", int.class, String.class),
					ProbeDispatcher2.class.getMethod("b", InterceptionDefinition.class));
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}

	private static InterceptionDefinition[] toProbeArray(HashIdMap<InterceptionDefinition> map) {
		InterceptionDefinition[] allProbes = new InterceptionDefinition[map.size()];
		int n = 0;
		for (InterceptionDefinition probe : map.values()) {
			allProbes[n++] = probe;
		}
		return allProbes;
	}
}
