// Stand-in for JIDE (not served by any registry): creates objects by class name.
package com.jidesoft.utils;

public class ReflectionUtils {
    /**
     * A new instance of the named class from the constructor with the given parameter types, or null
     * where it cannot be made.
     */
    public static Object createInstance(String className, Class<?>[] types, Object[] args) {
        try {
            return Class.forName(className).getConstructor(types).newInstance(args);
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }
}
