package com.torrenex.agent.base.util;

import org.objectweb.asm.Type;

import java.lang.reflect.Method;

/**
 * JVM descriptors of reflected methods, as the class browser lists them.
 */
public final class MethodDescriptors {

    private MethodDescriptors() {
    }

    public static String describe(Method method) {
        return Type.getMethodDescriptor(method);
    }
}
