/*
 * Holds the shared attribute name for Netty attributes and a reflective way to obtain an
 * AttributeKey for a name.
 */
package com.torrenex.agent.base.callee.context;

import com.torrenex.agent.base.util.reflect.ReflectionUtil;

/**
 * Helper class for Netty instrumentation.
 */
public class NettyHelper {
    public static final String ID_ATTRIBUTE_NAME = "__ejt_zendeno_id";

    /**
     * Gets the attribute key with the specified name.
     */
    public static Object getAttributeKey(Class keyClass, String name) {
        // The static valueOf(String) factory is tried first. The String constructor is tried only
        // if that yields null, and a RuntimeException follows if both do.
        Object attributeKey = ReflectionUtil.findMethod(keyClass, "valueOf", String.class).invoke(null, name);
        if (attributeKey == null) {
            attributeKey = ReflectionUtil.findConstructor(keyClass, String.class).newInstance(name);
            if (attributeKey == null) {
                throw new RuntimeException("attribute key " + name + " not found");
            }
        }
        return attributeKey;
    }

}
