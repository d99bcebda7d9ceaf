/*
 * Defines classes whose names start with the com.torrenex.agent.base.__ZendeNo_ prefix from bytes
 * supplied through setByteMap, and leaves all other names to the standard ClassLoader lookup.
 * findClass is reached only after the parent loader fails to find a name, so the parent is always
 * asked first. setByteMap must be called before any prefixed class is requested.
 */
package com.torrenex.agent.base.util;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Map;

/**
 * Defines generated classes from a map of class bytes.
 */
class ByteMapClassLoader extends ClassLoader {
    private Map<String, byte[]> byteMap;

    ByteMapClassLoader(ClassLoader parentClassLoader) {
        super(parentClassLoader);
    }

    void setByteMap(Map<String, byte[]> byteMap) {
        this.byteMap = byteMap;
    }

    @Override
    protected Class findClass(final String className) throws ClassNotFoundException {
        // Prefixed names are served only from the map; other names go to super.findClass.
        if (className.startsWith("com.torrenex.agent.base.__ZendeNo_")) {
            if (byteMap != null && byteMap.containsKey(className)) {
                byte[] bytes = byteMap.get(className);
                return defineMapClass(className, bytes);
            } else {
                // A missing map or missing entry fails with the map's contents in the message, so
                // a prefixed name never falls through to super.findClass.
                throw new ClassNotFoundException("no byte map entry for " + className + ": " + byteMap);
            }
        }
        return super.findClass(className);
    }

    private Class defineMapClass(final String className, final byte[] bytes) throws ClassNotFoundException {
        try {
            return (Class) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() throws Exception {
                    return define();
                }

                private Class define() throws ClassNotFoundException {
                    return defineClass(className, bytes, 0, bytes.length);
                }
            });
        } catch (PrivilegedActionException pae) {
            // run can fail only with the ClassNotFoundException that define declares, so the
            // unwrapped cause is cast back to that type. Unchecked errors from defineClass pass
            // through doPrivileged unwrapped.
            throw (ClassNotFoundException) pae.getException();
        }
    }
}
