/*
 * Reads one annotated probe class and turns its methods into interception definitions,
 * measurements and a probe descriptor. The constructor walks the methods in the order the
 * collector returns them and acts on each annotation. Trace annotations create a TelemetryMethod,
 * MethodTrace attaches more advice to the latest such method, Monitored methods are grouped as
 * measurements, and Profiled names a method that computes a name. After the walk every
 * TelemetryMethod is finished and the class-wide split, active and payload flags are derived from
 * them. A DefinitionException is tagged with the dotted class name and the failing method before
 * it is rethrown.
 */
package com.torrenex.agent.base.interception.params;

import org.objectweb.asm.Type;
import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.base.annotations.Profiled;
import com.torrenex.agent.base.annotations.ProfiledType;
import com.torrenex.agent.base.monitor.annotation.Monitored;
import com.torrenex.agent.base.annotations.trace.Instrumentation;
import com.torrenex.agent.base.annotations.trace.Intercepted;
import com.torrenex.agent.base.annotations.trace.MethodTrace;
import com.torrenex.agent.base.annotations.trace.Observed;
import com.torrenex.agent.base.calltree.ProbeDescriptor;
import com.torrenex.agent.base.advice.AdviceGenerator;
import com.torrenex.agent.base.probes.BaseProbe;
import com.torrenex.agent.base.instrument.probes.annotation.AnnotationCallback;
import com.torrenex.agent.base.instrument.probes.annotation.AnnotationCallback.ProbeMethod;
import com.torrenex.agent.base.instrument.probes.annotation.AnnotationCollector;

import java.lang.annotation.Annotation;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class InstrumentedClass {
	public static final String OBJECT_DESCRIPTOR = "Ljava/lang/Object;";
	/**
	 * Created from the class-level annotation and configured in the constructor; the measurements
	 * are also collected against it.
	 */
	private final ProbeDescriptor classWriter;
	/**
	 * Trace methods in declaration order; methods.get(i) was built with index i + 1 and matches
	 * methodInfos[i].
	 */
	private final List<TelemetryMethod> methods = new ArrayList<>();
	private final InterceptionMethod[] methodInfos;
	private final String className;
	private final ClassLoader classLoader;
	private final String nameMethod;
	private final boolean split;
	private final boolean active;
	private final boolean hasPayloads;
	private final List<InterceptedMethod> telemetries = new ArrayList<>();
	/**
	 * Loaded on first call to getTargetClass and then cached.
	 */
	private Class loadedClass;

	public InstrumentedClass(String className, AnnotationCallback annotationCollector, ClassLoader classLoader)
			throws DefinitionException {
		this.className = className;
		this.classLoader = classLoader;
		ProfiledType annotation = annotationCollector.getAnnotation();
		this.classWriter = (ProbeDescriptor) ProbeDescriptor.create(annotation.value());
		// A non-empty description overrides the name the descriptor was created with.
		if (!"".equals(annotation.description())) {
			classWriter.setName(annotation.description());
		}
		// Must follow the creation of classWriter because custom types are configured on it; the
		// returned indices feed the Events and Average Duration columns.
		int[] customTypes = loadEnumTypes(annotation, classLoader);
		int counter = 1;
		// lastAdviced is updated only after all annotations of a method are handled. A MethodTrace
		// on the same method as a trace annotation therefore attaches to the previous trace
		// method, not to that one.
		TelemetryMethod lastAdviced = null;
		MeasurementGrouper groups = new MeasurementGrouper();
		String propertyMethod = null;
		for (ProbeMethod method : annotationCollector.getMethods()) {
			TelemetryMethod methodInfo = null;
			try {
				for (Annotation annotation2 : method.getAnnotations()) {
					if (annotation2 instanceof Monitored) {
						requirePublicStatic(method);
						// A measurement method must be a public static getter that returns a
						// number and takes no arguments; here it is only grouped, and measurements
						// are built after the scan.
						if (!InterceptedMethod.isNumericType(method.getReturnType())) {
							throw new DefinitionException("telemetry method must return a number type.");
						}
						if (method.getArgumentTypes().length > 0) {
							throw new DefinitionException("telemetry method cannot have parameters.");
						}
						Monitored measurement = (Monitored) annotation2;
						groups.add(
								new InterceptedMethod(measurement, measurement.measurement().cumulative(), method.getName(),
										method.getReturnType()));
					} else if (annotation2 instanceof Intercepted || annotation2 instanceof Instrumentation
							|| annotation2 instanceof Observed) {
						requirePublicStatic(method);
						// methodInfo is reset for each method, so this rejects a second trace
						// annotation on the same method.
						if (methodInfo != null) {
							throw new DefinitionException("You can only add a single annotation of the types "
									+ Intercepted.class.getSimpleName() + ", " + Instrumentation.class.getSimpleName() + " and "
									+ Observed.class.getSimpleName());
						}
						// counter advances only for trace methods, so they are numbered 1, 2, 3
						// and so on with no gaps.
						methodInfo = new TelemetryMethod(method, new AnnotationInfo(annotation2), counter++);
						methods.add(methodInfo);
					} else if (annotation2 instanceof MethodTrace) {
						requirePublicStatic(method);
						if (lastAdviced == null) {
							throw new DefinitionException(MethodTrace.class.getSimpleName() + " requires that a previous method is annotated with "
									+ Intercepted.class.getSimpleName() + ", " + Instrumentation.class.getSimpleName() + " or "
									+ Observed.class.getSimpleName() + ".");
						}
						// A String return is allowed only when the target is non-deferred and
						// returns a TimingPayload; in every other case the extra advice must be
						// void.
						if (lastAdviced.hasPayloadReturn() && lastAdviced.getReturnKind() == TelemetryMethod.ReturnKind.PAYLOAD) {
							if (!method.getReturnType().equals(Type.VOID_TYPE)
									&& !method.getReturnType().equals(AdviceGenerator.stringType)) {
								throw new DefinitionException("You must return void or String for this usage of "
										+ MethodTrace.class.getSimpleName());
							}
						} else if (!method.getReturnType().equals(Type.VOID_TYPE)) {
							throw new DefinitionException("You must return void for this usage of " + MethodTrace.class.getSimpleName());
						}
						// The MethodTrace type picks the slot; addAdvice rejects a slot that is
						// already filled.
						lastAdviced.addAdvice(method, ((MethodTrace) annotation2).type());
					} else if (annotation2 instanceof Profiled) {
						// At most one Profiled method is allowed, and it must be public static,
						// return String and take a single Object.
						if (propertyMethod != null) {
							throw new DefinitionException("only one method can be annotated with " + Profiled.class.getSimpleName()
									+ ".");
						}
						requirePublicStatic(method);
						if (!method.getReturnType().equals(AdviceGenerator.stringType)) {
							throw new DefinitionException(Profiled.class.getSimpleName() + " method must return a String.");
						}
						if (method.getArgumentTypes().length != 1 || !method.getArgumentTypes()[0].equals(AdviceGenerator.objectType)) {
							throw new DefinitionException(Profiled.class.getSimpleName() + " method have a single Object parameter.");
						}
						propertyMethod = method.getName();
					}
				}
			} catch (DefinitionException e) {
				// Internal names use slashes, so a/b/C is shown as a.b.C.
				e.setContext(className.replace('/', '.'), method);
				throw e;
			}
			if (methodInfo != null) {
				lastAdviced = methodInfo;
			}
		}
		this.nameMethod = propertyMethod;
		boolean hasLocations = false;
		boolean hasCaches = false;
		boolean hasPayloads = false;
		// Each finish call must happen here, before the descriptors are read below, because it
		// sets parameter indices and flags.
		for (TelemetryMethod telemetry : methods) {
			telemetry.finish();
			// A non-deferred payload return makes the class both active and payload-carrying, a
			// deferred method with payloads makes it only active, and any deferred method makes it
			// split.
			if (telemetry.hasPayloadReturn()) {
				hasLocations = true;
				hasPayloads = true;
			}
			if (telemetry.hasSplitPayload()) {
				hasLocations = true;
			}
			if (telemetry.isSplit()) {
				hasCaches = true;
			}
		}
		this.split = hasCaches;
		this.active = hasLocations;
		this.hasPayloads = hasPayloads;
		// Descriptor columns are set up only when some method records data; includeArguments and
		// includeResult map onto required and sortable.
		if (hasLocations) {
			classWriter.setVisible(true);
			classWriter.setDescription(classWriter.getName());
			classWriter.setRequired(annotation.includeArguments());
			classWriter.setSortable(annotation.includeResult());
			if (annotation.includeTiming()) {
				classWriter.addIndexedCount("Events", customTypes, "", false);
				classWriter.addIndexedDuration("Average Duration", customTypes, "", false);
				if (classWriter.getControlObject()) {
					classWriter.setGroup("Recorded Open Control Objects");
				}
			}
		}
		// The grouped Monitored methods become the measurement list, built against the same
		// descriptor.
		telemetries.addAll(groups.collectMeasurements(classWriter));
		// One definition per trace method, in the same order as methods.
		methodInfos = new InterceptionMethod[methods.size()];
		for (int i = 0; i < methodInfos.length; i++) {
			methodInfos[i] = methods.get(i).getDescriptor();
		}
	}

	/**
	 * Sets the class loader on the annotation's invocation handler before declaringType is read.
	 * Any failure, including an annotation that is not a proxy or has another handler type, is
	 * reported as a DefinitionException.
	 */
	private int[] loadEnumTypes(ProfiledType annotation, ClassLoader classLoader) throws DefinitionException {
		int[] customTypeIndizes;
		try {
			AnnotationCollector.AnnotationValueHandler collector = (AnnotationCollector.AnnotationValueHandler) Proxy.getInvocationHandler(annotation);
			collector.setClassLoader(classLoader);
			customTypeIndizes = BaseProbe.configureCustomTypes(classWriter, annotation.declaringType());
		} catch (Throwable e) {
			throw new DefinitionException("Could not load enum class for customTypes: " + e.toString());
		}
		return customTypeIndizes;
	}

	private void requirePublicStatic(ProbeMethod method) throws DefinitionException {
		// Both modifiers are needed; a method that is public but not static fails.
		if (!Modifier.isPublic(method.getAccess()) || !Modifier.isStatic(method.getAccess())) {
			throw new DefinitionException("annotated method must be public static");
		}
	}

	public ProbeDescriptor getClassWriter() {
		return classWriter;
	}

	public List<InterceptedMethod> getTelemetries() {
		return telemetries;
	}

	public InterceptionMethod[] getMethodInfos() {
		return methodInfos;
	}

	public List<TelemetryMethod> getMethods() {
		return methods;
	}

	/**
	 * Converts the internal name to dotted form and loads it through the loader given at
	 * construction. A ClassNotFoundException propagates and leaves the cache empty.
	 */
	public Class getTargetClass() throws ClassNotFoundException {
		if (loadedClass == null) {
			loadedClass = classLoader.loadClass(className.replace('/', '.'));
		}
		return loadedClass;
	}

	public String getClassName() {
		return className;
	}

	public boolean isSplit() {
		return split;
	}

	public boolean isActive() {
		return active;
	}

	public boolean hasPayloads() {
		return hasPayloads;
	}

	/**
	 * @return the name of the method that computes a name from the object
	 *         passed as its parameter, or null if there is none.
	 */
	public @Nullable String getNameMethod() {
		return nameMethod;
	}

	/**
	 * True only when the descriptor is neither read-only nor a hotspot.
	 */
	public boolean isSimple() {
		return !classWriter.getReadOnly() && !classWriter.getHotspot();
	}
}
