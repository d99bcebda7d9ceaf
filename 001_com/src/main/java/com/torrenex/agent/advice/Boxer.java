package com.torrenex.agent.advice;

import org.objectweb.asm.MethodVisitor;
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
        if (type.getSort() != 10 && type.getSort() != 9) {
            // Void leaves nothing on the stack, so pushing null keeps one reference there after
            // boxing, as callers expect.
            if (type == Type.VOID_TYPE) {
                // ACONST_NULL
                methodVisitor.visitInsn(1);
            } else {
                // INVOKESTATIC
                methodVisitor.visitMethodInsn(184, callee, "__ejt_wrap", boxDescriptor(type), false);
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
        case 1:
            return "(Z)Ljava/lang/Boolean;";
        case 2:
            return "(C)Ljava/lang/Character;";
        case 3:
            return "(B)Ljava/lang/Byte;";
        case 4:
            return "(S)Ljava/lang/Short;";
        case 5:
            return "(I)Ljava/lang/Integer;";
        case 6:
            return "(F)Ljava/lang/Float;";
        case 7:
            return "(J)Ljava/lang/Long;";
        case 8:
            return  "(D)Ljava/lang/Double;";
        default:
            return null;
        }
    }
}
