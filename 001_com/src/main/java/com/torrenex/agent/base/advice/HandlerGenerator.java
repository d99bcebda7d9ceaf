package com.torrenex.agent.base.advice;

import com.torrenex.agent.base.util.InterceptionDefinition;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;

import java.lang.reflect.Method;

/**
 * Writes the body of one callee handler for an interception definition: the arguments are
 * passed on to the same-named method of the probe held in the callee's static "probe" field. A
 * Throwable from the probe goes to the probe's handleThrowable, and the handler then returns the
 * default value of its return type.
 */
public class HandlerGenerator {

    private final InterceptionDefinition definition;

    public HandlerGenerator(InterceptionDefinition definition) {
        this.definition = definition;
    }

    void generate(MethodVisitor mv, String calleeName, String interfaceName, Method method) {
        String probeDesc = "L" + interfaceName + ";";
        Type returnType = Type.getReturnType(method);
        Label start = new Label();
        Label end = new Label();
        Label handler = new Label();
        mv.visitCode();
        mv.visitTryCatchBlock(start, end, handler, "java/lang/Throwable");
        mv.visitLabel(start);
        mv.visitFieldInsn(178, calleeName, "probe", probeDesc);
        int slot = 0;
        for (Type arg : Type.getArgumentTypes(method)) {
            mv.visitVarInsn(arg.getOpcode(21), slot);
            slot += arg.getSize();
        }
        mv.visitMethodInsn(185, interfaceName, method.getName(), Type.getMethodDescriptor(method), true);
        mv.visitLabel(end);
        mv.visitInsn(returnType.getOpcode(172));
        mv.visitLabel(handler);
        mv.visitVarInsn(58, slot);
        mv.visitFieldInsn(178, calleeName, "probe", probeDesc);
        mv.visitVarInsn(25, slot);
        mv.visitMethodInsn(185, interfaceName, "handleThrowable", "(Ljava/lang/Throwable;)V", true);
        switch (returnType.getSort()) {
            case Type.VOID:
                mv.visitInsn(177);
                break;
            case Type.LONG:
                mv.visitInsn(9);
                mv.visitInsn(173);
                break;
            case Type.FLOAT:
                mv.visitInsn(11);
                mv.visitInsn(174);
                break;
            case Type.DOUBLE:
                mv.visitInsn(14);
                mv.visitInsn(175);
                break;
            case Type.OBJECT:
            case Type.ARRAY:
                mv.visitInsn(1);
                mv.visitInsn(176);
                break;
            default:
                mv.visitInsn(3);
                mv.visitInsn(172);
        }
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }
}
