/*
 * Answers AbstractProbe's two boolean checks by calling no-argument accessors, looked up by name
 * on the given interface class, against a config object. The interface class is passed unchanged
 * to AbstractProbe's constructor.
 */
package com.torrenex.agent.base.config.reflect;

import com.torrenex.agent.base.util.reflect.ReflectionUtil;

import java.lang.reflect.InvocationTargetException;

public class ReflectiveProbeOptions extends AbstractProbe {
    ReflectiveProbeOptions(final Class<?> interfaceClass) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
        super(interfaceClass);
    }
    
    /**
     * Looks up isPayloads on interfaceClass rather than on config's runtime class; if the method
     * is absent, NoSuchMethodException propagates.
     */
    @Override
    protected boolean hasControlObjects(final Class<?> interfaceClass, final Object config) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        return (boolean)ReflectionUtil.makeAccessible(interfaceClass.getMethod("isPayloads")).invoke(config);
    }

    @Override
    protected boolean isRecordable(final Class<?> interfaceClass, final Object config) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        // Same lookup as hasControlObjects; the result is unboxed, so a null return would throw.
        return (boolean)ReflectionUtil.makeAccessible(interfaceClass.getMethod("isReentrant")).invoke(config);
    }
}
