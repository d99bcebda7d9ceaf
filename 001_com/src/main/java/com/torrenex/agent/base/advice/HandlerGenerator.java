package com.torrenex.agent.base.advice;

import com.torrenex.agent.base.util.InterceptionDefinition;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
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
        mv.visitFieldInsn(Opcodes.GETSTATIC, calleeName, "probe", probeDesc);
        int slot = 0;
        for (Type arg : Type.getArgumentTypes(method)) {
            mv.visitVarInsn(arg.getOpcode(Opcodes.ILOAD), slot);
            slot += arg.getSize();
        }
        mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, interfaceName, method.getName(), Type.getMethodDescriptor(method), true);
        mv.visitLabel(end);
        mv.visitInsn(returnType.getOpcode(Opcodes.IRETURN));
        mv.visitLabel(handler);
        mv.visitVarInsn(Opcodes.ASTORE, slot);
        mv.visitFieldInsn(Opcodes.GETSTATIC, calleeName, "probe", probeDesc);
        mv.visitVarInsn(Opcodes.ALOAD, slot);
        mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, interfaceName, "handleThrowable", "(Ljava/lang/Throwable;)V", true);
        switch (returnType.getSort()) {
            case Type.VOID:
                mv.visitInsn(Opcodes.RETURN);
                break;
            case Type.LONG:
                mv.visitInsn(Opcodes.LCONST_0);
                mv.visitInsn(Opcodes.LRETURN);
                break;
            case Type.FLOAT:
                mv.visitInsn(Opcodes.FCONST_0);
                mv.visitInsn(Opcodes.FRETURN);
                break;
            case Type.DOUBLE:
                mv.visitInsn(Opcodes.DCONST_0);
                mv.visitInsn(Opcodes.DRETURN);
                break;
            case Type.OBJECT:
            case Type.ARRAY:
                mv.visitInsn(Opcodes.ACONST_NULL);
                mv.visitInsn(Opcodes.ARETURN);
                break;
            default:
                mv.visitInsn(Opcodes.ICONST_0);
                mv.visitInsn(Opcodes.IRETURN);
        }
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }
}
