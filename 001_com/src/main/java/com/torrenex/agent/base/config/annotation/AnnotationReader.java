/*
 * Reads annotation attributes by name through reflection and tracks whether every value read so
 * far equals the attribute's declared default. Subclasses call readAttribute from their
 * constructors. readAttribute only ever clears the protected allPresent flag, which starts true,
 * and isAllPresent reports it.
 */
package com.torrenex.agent.base.config.annotation;

import com.torrenex.agent.base.util.reflect.ReflectionUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AnnotationReader {
    protected boolean allPresent = true;

    protected Object readAttribute(final String methodName, final Annotation annotation) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        final Method method = ReflectionUtil.makeAccessible(annotation.annotationType().getMethod(methodName));
        final Object actual = method.invoke(annotation);
        final Object defaultValue = method.getDefaultValue();
        // Identity covers two nulls or the same instance; otherwise equals decides, so a null
        // value with a non-null default counts as differing.
        final boolean allPresent = (actual==defaultValue) || ((actual!=null) && actual.equals(defaultValue));
        if (!allPresent) {
            this.allPresent = false;
        }
        return actual;
    }

    public boolean isAllPresent() {
        return allPresent;
    }
}
