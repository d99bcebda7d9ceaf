package com.torrenex.agent.base.advice;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import com.torrenex.agent.base.probes.CustomProbe;
import com.torrenex.agent.base.pool.PoolClassGeneratorCache;
import com.torrenex.agent.base.interception.params.InstrumentedClass;
import com.torrenex.agent.base.interception.params.TelemetryMethod;
import com.torrenex.agent.base.support.ClassDefiner;
import com.torrenex.agent.base.util.InterceptionDefinition;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

/**
 * Generates the callee, interface and implementation classes for the telemetry methods of an instrumented class.
 */
public class CalleeGenerator extends AbstractCalleeGenerator {

    /**
     * The target package for generated callee classes.
     */
    private static final String CALLEE_PACKAGE = "com/torrenex/agent/base/callee/";

    /**
     * The name of the state class.
     */
    static final String STATE_CLASS_NAME = "State";

    /**
     * The internal name of the probe base class.
     */
    static final String PROBE_CLASS_NAME = Type.getInternalName(CustomProbe.class);

    /**
     * The descriptor of an exception handler method.
     */
    private static final String ENTER_DESCRIPTOR = "(Ljava/lang/Throwable;Ljava/lang/Class;)V";

    /**
     * The descriptor of an exception handler method that also receives the instance.
     */
    private static final String VALUE_DESCRIPTOR = "(Ljava/lang/Throwable;Ljava/lang/Class;Ljava/lang/Object;)V";

    /**
     * Ids start at 1 and are handed out atomically. Concurrent generators therefore never share
     * the class names built from them.
     */
    private static AtomicInteger counter = new AtomicInteger(1);

    private final InstrumentedClass interceptors;
    private final AdviceGenerator implLoader;

	/**
     * The generated callee class.
     */
    private Class<?> calleeClass;
    
	private Class<?> interfaceClass;
	private Class<?> implClass;

    /**
     * Create new generator for a specific instance.
     * 
     * @param collected the instrumented class with its telemetry methods
     * @param id the number used in the names of the generated classes
     */
	public CalleeGenerator(InstrumentedClass collected, int id, ClassLoader loader, PoolClassGeneratorCache cache) {
		// The callee and interface names must be unique per id, since each class is defined under
		// that name.
		super(CALLEE_PACKAGE + 'C' + id + "Callee", CALLEE_PACKAGE + 'C' + id + "If");
		interceptors = collected;
		// prepare interceptor descriptors (set type to callee class)
        for (TelemetryMethod entry :  collected.getMethods()) {
        	// From here on, the interceptor descriptors target the generated callee class, not the
        	// original class.
        	entry.getDescriptor().setClassName(calleeName);
        }
        implLoader = new AdviceGenerator(collected, loader, cache, CALLEE_PACKAGE + 'C' + id + "Impl");
    }

    public static int nextId () {
    	return counter.getAndIncrement();
    }
    
    /**
     * Run the profiling generator.
     * 
     * @return the probe instance set on the callee class
     */

	public CustomProbe createProbe() throws NoSuchMethodException, IOException, IllegalAccessException, InstantiationException,
			NoSuchFieldException {
        // The order matters. The callee needs the interface methods for its lookup, and the
        // implementation is generated against the interface. The probe is stored last, in a static
        // field, which is why the target is null.
        generateInterface();
        defineCallee();
        implClass = implLoader.generateClass(interfaceName);
        CustomProbe probe = (CustomProbe) implClass.newInstance();
        calleeClass.getField("probe").set(null, probe);
        return probe;
    }

    /**
     * Generate the callee class with handler methods for all telemetry methods.
     */
    private void defineCallee() throws IOException, NoSuchMethodException {

        // index the interface methods by name
        Map<String, Method> lookup = new HashMap<String, Method>();
        // Methods are keyed by name alone. This relies on each target method name plus phase being
        // distinct.
        for (Method method : interfaceClass.getDeclaredMethods()) {
        	lookup.put(method.getName(), method);
        }

    	for (TelemetryMethod ah : interceptors.getMethods()) {

            InterceptionDefinition entry = ah.getDescriptor();

            // generate the specific methods
			if (ah.hasEnterBody()) {
                generateHandler(entry, AdvicePhase.ENTER, lookup);
            }
			if (ah.hasReturnBody()) {
                generateHandler(entry, AdvicePhase.EXIT, lookup);
            }
			if (ah.hasExceptionBody()) {
                generateHandler(entry, AdvicePhase.EXCEPTION, lookup);
            }

        }

        // define the class for execution
        calleeClass = ClassDefiner.define(calleeName.replace('/', '.'), toBytes(), null);
    	
    }

    private void generateInterface() {
        // Generates a public interface with one abstract method for each phase that has a body,
        // plus handleThrowable.
        ClassWriter ifb = new ClassWriter(0);
        // Java 5, public abstract interface
        ifb.visit(Opcodes.V1_5, Opcodes.ACC_PUBLIC | Opcodes.ACC_INTERFACE | Opcodes.ACC_ABSTRACT, interfaceName,
                null, "java/lang/Object", null);
    	for (TelemetryMethod ah : interceptors.getMethods()) {
            InterceptionDefinition entry = ah.getDescriptor();
            // public abstract methods
            if (ah.hasEnterBody()) {
                ifb.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT, entry.getTargetMethodName() + AdvicePhase.ENTER,
                		ah.getMethodDescriptor(), null, EXCEPTION_TYPES).visitEnd();
            }
            if (ah.hasReturnBody()) {
                ifb.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT, entry.getTargetMethodName() + AdvicePhase.EXIT,
                        dispatchDescriptor(ah), null, EXCEPTION_TYPES).visitEnd();
            }
            if (ah.hasExceptionBody()) {
                ifb.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT, entry.getTargetMethodName() + AdvicePhase.EXCEPTION,
                        exceptionDescriptor(ah), null, EXCEPTION_TYPES).visitEnd();
            }
    	}
        // handleThrowable declares no checked exceptions, unlike the phase methods.
        ifb.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT, "handleThrowable", "(Ljava/lang/Throwable;)V",
                null, null).visitEnd();
        ifb.visitEnd();
        interfaceClass = ClassDefiner.define(interfaceName.replace('/', '.'), ifb.toByteArray(), null);
    }

    private void generateHandler(InterceptionDefinition entry, AdvicePhase ap, Map<String, Method> lookup) throws IOException, NoSuchMethodException {
        HandlerGenerator generator = new HandlerGenerator(entry);
        // This name must match the one used in generateInterface, or the lookup returns null.
        String methodName = entry.getTargetMethodName() + ap;
    	Method method = lookup.get(methodName);
        addHandler(method, entry.getTargetMethodName(), null, ap, generator);
    }

    @NotNull
    static String exceptionDescriptor(TelemetryMethod handler) {
    	// When the instance is available in a constructor, the exception handler also receives it
    	// as Object.
    	return handler.isThisInConstructor() ? VALUE_DESCRIPTOR : ENTER_DESCRIPTOR;
    }

    @NotNull
    static String dispatchDescriptor(TelemetryMethod handler) {
    	// The layout is the optional return value, then the owner class, then the optional
    	// instance. With a return type and a constructor instance, it reads
    	// (<return>Ljava/lang/Class;Ljava/lang/Object;)V.
    	StringBuilder buffer = new StringBuilder("(");
        if (hasTarget(handler)) {
        	buffer.append(handler.getReturnAdvice().getReturnType().getDescriptor());
        }
        buffer.append("Ljava/lang/Class;"); // method owner
        if (handler.isThisInConstructor()) {
        	buffer.append("Ljava/lang/Object;"); // this
        }
        buffer.append(")V");
        return buffer.toString();
    }

	/**
	 * Both the return advice and its return type must be present before a return value is passed.
	 */
	static boolean hasTarget(TelemetryMethod handler) {
		return handler.getReturnAdvice() != null && handler.getReturnAdvice().getReturnType() != null;
	}

}
