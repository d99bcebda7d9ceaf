package com.torrenex.agent.base.advice;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import java.lang.reflect.Method;

/**
 * Builds a callee class: a public class with a static field "probe" of the interface type and
 * one public static handler per advice phase of an intercepted method. The woven code calls a
 * handler as phase prefix + target method name (for example __ejt_i_enter_foo) with the
 * interface method's descriptor, and the handler passes the call on to the probe.
 */
public abstract class AbstractCalleeGenerator {

    /**
     * The checked exceptions of the callee methods.
     */
    static final String[] EXCEPTION_TYPES = {"java/lang/Exception"};

    protected final String calleeName;
    protected final String interfaceName;
    private final ClassWriter classWriter = new ClassWriter(ClassWriter.COMPUTE_MAXS);

    protected AbstractCalleeGenerator(String calleeName, String interfaceName) {
        this.calleeName = calleeName;
        this.interfaceName = interfaceName;
        // Java 5 class file, public super class: no stack map frames are needed.
        classWriter.visit(Opcodes.V1_5, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER, calleeName, null, "java/lang/Object", null);
        classWriter.visitField(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "probe", "L" + interfaceName + ";", null, null).visitEnd();
    }

    /**
     * Adds the static handler for the given interface method. A null handlerName names the
     * handler after the interface method alone.
     */
    protected void addHandler(Method method, String targetMethodName, String handlerName, AdvicePhase phase,
            HandlerGenerator generator) {
        String name = handlerName != null ? handlerName : phase.getMethodPrefix() + targetMethodName;
        String descriptor = Type.getMethodDescriptor(method);
        MethodVisitor mv = classWriter.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, name, descriptor, null, EXCEPTION_TYPES);
        generator.generate(mv, calleeName, interfaceName, method);
    }

    protected byte[] toBytes() {
        classWriter.visitEnd();
        return classWriter.toByteArray();
    }
}
