/*
 * Singleton that holds the agent's ClassTransformer and the Instrumentation handle, and is itself
 * the ByteCodeTransformer behind the AgentClassFileTransformer it builds. Class-load callbacks
 * arrive through transform and go to the ClassTransformer. Definition updates go through
 * updateAndRetransform, which passes the new and previous key sets to the ClassTransformer and may
 * then retransform the classes it returns. withInstrumentation must be called before any method
 * that uses the Instrumentation handle.
 */
package com.torrenex.agent.instrument;

import com.torrenex.agent.base.util.log.LogCategory2;
import com.torrenex.agent.base.util.InterceptionDefinition;
import com.torrenex.agent.base.util.IntBox;
import com.torrenex.agent.config.recording.RetransformationType;
import com.torrenex.agent.instrument.definition.annotation.AnnotationDefinition;
import com.torrenex.agent.instrument.definition.annotation.AnnotationEntry;
import com.torrenex.agent.instrument.definition.pojo.PojoDefinition;
import com.torrenex.agent.instrument.definition.pojo.PojoEntry;
import com.torrenex.agent.interception.RegisteredInterception;
import com.torrenex.agent.util.LogFacade;
import com.torrenex.agent.serialization.ErrorLog;
import com.torrenex.agent.profiler.AgentFeature.FeatureSet;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.security.ProtectionDomain;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InstrumentationManager implements ByteCodeTransformer {
	/**
	 * Created eagerly when this class initializes, so the constructor's
	 * TransformerSupport.initialize call runs once.
	 */
	private static InstrumentationManager instance = new InstrumentationManager();

	public static InstrumentationManager getInstance() {
		return instance;
	}

	public static interface RetransformListener {
		void onRetransform(Collection<Class> classes);
	}

	private final ClassTransformer classTransformer;
	private final ClassFileTransformer agentTransformer;

	private volatile Instrumentation instrumentation;
	/**
	 * Key sets from the last updateAndRetransform call. They are volatile because they are
	 * replaced with new sets rather than changed in place.
	 */
	private volatile Set<AnnotationDefinition> previousRecordingKeys;
	private volatile Set<PojoDefinition> previousTypeKeys;
	/**
	 * Counts updates that were not config updates; FIRST_CONNECTION retransforms only while this
	 * is zero.
	 */
	private int connectionCount;

	/**
	 * Optional static hook that receives the class list before a retransformation in
	 * updateAndRetransform; when it is null, no one is notified.
	 */
	public static RetransformListener retransformListener;

	private InstrumentationManager() {
		classTransformer = new ClassTransformer();
		agentTransformer = new AgentClassFileTransformer(this);
		previousRecordingKeys = new HashSet<AnnotationDefinition>();
		previousTypeKeys = new HashSet<PojoDefinition>();
		connectionCount = 0;
		TransformerSupport.initialize();
	}

	public void configure(FeatureSet features) {
		classTransformer.configure(features);
	}

	public void reset() {
		// Skipped when no Instrumentation was set, so reset also works before withInstrumentation.
		if (instrumentation != null) {
			instrumentation.removeTransformer(getTransformer());
		}
		InstrumentationRegistry.getInstance().clear();
		getClassTransformer().reset();
		previousRecordingKeys = new HashSet<AnnotationDefinition>();
		previousTypeKeys = new HashSet<PojoDefinition>();
	}

	public InstrumentationManager withInstrumentation(Instrumentation instrumentation) {
		this.instrumentation = instrumentation;
		return this;
	}
	
	public void retransformAll() {
		Collection<Class<?>> classes = classTransformer.getClassesToRetransform(instrumentation);
		// ClassLoader is added to the ClassTransformer's selection when the JVM allows it, so the
		// returned collection must accept additions.
		if (instrumentation.isModifiableClass(ClassLoader.class)) {
			classes.add(ClassLoader.class);
		}
		try {
			instrumentation.retransformClasses(classes.toArray(new Class[0]));
		} catch (UnmodifiableClassException e) {
			LogFacade.log(LogCategory2.INSTRUMENTATION, 0, true, e);
		}
	}

	@Override
	public byte[] transform(Object module, ClassLoader classLoader, String internalClassName, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) {
		try {
			// Returning null leaves the class bytes unchanged, so unnamed classes pass through
			// untouched.
			if (internalClassName == null) {
				return null;
			}
			ErrorLog.recordClass(internalClassName, classLoader);
			return classTransformer.transform(module, classLoader, internalClassName, classBeingRedefined, classfileBuffer);
		} catch (Throwable e) {
			LogFacade.log(LogCategory2.INSTRUMENTATION, 0, true, "while instrumenting class " + internalClassName, e);
			return null;
		}
	}

	/**
	 * Counts loaded classes by the text before the last dot. For example, java.util.HashMap counts
	 * toward java.util, and a name with no dot counts toward the empty string.
	 */
	public Map<String, IntBox> countClassesByPackage() {
		Map<String, IntBox> result = new HashMap<String, IntBox>();
		for (Class<?> clazz : getLoadedClasses()) {
			if (clazz.isArray() || clazz.isPrimitive()) {
				continue;
			}
			String className = clazz.getName();
			String packageName = "";
			int index = className.lastIndexOf("."); //$NON-NLS-1$
			if (index > -1) {
				packageName = className.substring(0, index);
			}
			IntBox ibox = result.get(packageName);
			if (ibox == null) {
				ibox = new IntBox();
				result.put(packageName, ibox);
			}
			++ibox.value;
		}
		return result;
	}

	public Class<?>[] getLoadedClasses() {
		return instrumentation.getAllLoadedClasses();
	}

	public void updateAndRetransform(Map<PojoDefinition, PojoEntry> typeDefinitions, Map<AnnotationDefinition, AnnotationEntry> annotationDefinitions, boolean isConfigUpdate, RetransformationType retransformationType) {
		// The old key sets are read here before being replaced below, so the ClassTransformer
		// compares the new definitions against the previous call's.
		List list = classTransformer.updateDefinitions(typeDefinitions, annotationDefinitions, previousRecordingKeys, previousTypeKeys, instrumentation);
		previousRecordingKeys = new HashSet<AnnotationDefinition>(annotationDefinitions.keySet());
		previousTypeKeys = new HashSet<PojoDefinition>(typeDefinitions.keySet());
		// For example, under FIRST_CONNECTION, a second connection that is not a config update
		// leaves doRetransform false.
		boolean doRetransform = isConfigUpdate;
		if (retransformationType == RetransformationType.ALWAYS) {
			doRetransform = true;
		} else if (retransformationType == RetransformationType.FIRST_CONNECTION && connectionCount == 0) {
			doRetransform = true;
		}
		if (doRetransform) {
			LogFacade.log(LogCategory2.INSTRUMENTATION, 2, true, "retransforming %s\n", list);
			if (retransformListener != null) {
				retransformListener.onRetransform(list);
			}
			// An empty list skips the JVM call, although the listener has already been notified.
			if (list.size() > 0) {
				try {
					instrumentation.retransformClasses((Class[]) list.toArray(new Class[] {}));
				} catch (UnmodifiableClassException e) {
					LogFacade.log(LogCategory2.INSTRUMENTATION, 0, true, e);
				}
			}
		}
		// Incremented after the decision, so the first connection itself still sees a count of
		// zero.
		if (!isConfigUpdate) {
			++connectionCount;
		}
	}

	public void retransformClass(boolean onlyLoaders, Class<?> clazz) {
		classTransformer.retransformClass(instrumentation, onlyLoaders, clazz);
	}

	public void registerListeners(List<InterceptionDefinition> interceptions) {
		classTransformer.registerInterceptions(interceptions);
	}

	public void unregisterListeners(List<RegisteredInterception> registeredInterceptions) {
		classTransformer.unregisterInterceptions(registeredInterceptions);
	}

	public Class<?> findLoadedClass(String className) {
		// Returns the first loaded class with this name in array order; if several loaders define
		// the name, that order decides which is returned.
		Class<?>[] classes = instrumentation.getAllLoadedClasses();
		for (Class<?> clazz : classes) {
			if (clazz.getName().equals(className)) {
				return clazz;
			}
		}
		return null;
	}

	public ClassTransformer getClassTransformer() {
		return classTransformer;
	}

	public ClassFileTransformer getTransformer() {
		return agentTransformer;
	}

}
