package com.torrenex.agent.advice;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import com.torrenex.agent.callee.PrimitiveCallee;

/**
 * Boxes the primitive value on top of the operand stack. Object and array values are left untouched, and for void a null
 * reference is pushed.
 */
public class Boxer {
    
    /**
     * Internal class name with slashes, the form the owner operand of a method instruction
     * expects.
     */
    private static final String callee = PrimitiveCallee.class.getName().replace('.', '/');

    public static void wrapValue(MethodVisitor methodVisitor, Type type) {
        // sorts 10 (object) and 9 (array) are already references
        if (type.getSort() != Type.OBJECT && type.getSort() != Type.ARRAY) {
            // Void leaves nothing on the stack, so pushing null keeps one reference there after
            // boxing, as callers expect.
            if (type == Type.VOID_TYPE) {
                // ACONST_NULL
                methodVisitor.visitInsn(Opcodes.ACONST_NULL);
            } else {
                // INVOKESTATIC
                methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, callee, "__ejt_wrap", boxDescriptor(type), false);
            }
        }
    }

    /**
     * Returns the descriptor of the wrapping method for the given primitive sort, or null for any other sort.
     */
    private static String boxDescriptor(Type type) {
        // Sorts 1 to 8 map to boolean through double; sorts 9 and 10 never reach here because
        // wrapValue skips them.
        switch (type.getSort()) {
        case Type.BOOLEAN:
            return "(Z)Ljava/lang/Boolean;";
        case Type.CHAR:
            return "(C)Ljava/lang/Character;";
        case Type.BYTE:
            return "(B)Ljava/lang/Byte;";
        case Type.SHORT:
            return "(S)Ljava/lang/Short;";
        case Type.INT:
            return "(I)Ljava/lang/Integer;";
        case Type.FLOAT:
            return "(F)Ljava/lang/Float;";
        case Type.LONG:
            return "(J)Ljava/lang/Long;";
        case Type.DOUBLE:
            return  "(D)Ljava/lang/Double;";
        default:
            return null;
        }
    }
}
