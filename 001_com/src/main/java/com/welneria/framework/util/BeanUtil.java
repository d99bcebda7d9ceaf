package com.welneria.framework.util;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;

/**
 * Bean property copying through the getters and setters.
 */
public class BeanUtil {

    private BeanUtil() {
    }

    /**
     * Copies every non-null property of {@code source} that {@code target} can write, except the named ones.
     */
    public static void copyProperties(Object source, Object target, Collection<String> excludedProperties) {
        try {
            BeanInfo targetInfo = Introspector.getBeanInfo(target.getClass());
            for (PropertyDescriptor targetProperty : targetInfo.getPropertyDescriptors()) {
                if (targetProperty.getWriteMethod() == null || excludedProperties.contains(targetProperty.getName())) {
                    continue;
                }
                for (PropertyDescriptor sourceProperty : Introspector.getBeanInfo(source.getClass()).getPropertyDescriptors()) {
                    if (sourceProperty.getName().equals(targetProperty.getName()) && sourceProperty.getReadMethod() != null) {
                        Object value = sourceProperty.getReadMethod().invoke(source);
                        if (value != null) {
                            targetProperty.getWriteMethod().invoke(target, value);
                        }
                    }
                }
            }
        } catch (IntrospectionException | IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException("copying properties to " + target.getClass().getName(), e);
        }
    }
}
