/*
 * Decides whether a class name belongs to the agent's own classes and loads classes for a given
 * loader with a fallback to the bootstrap loader. isZendeNoClass turns any failure into false.
 * loadClassFor logs failures of its special path and lets the final bootstrap lookup throw
 * ClassNotFoundException to the caller.
 */
package com.torrenex.agent.base;

import com.torrenex.agent.base.flags.ErrorReporter;
import com.torrenex.agent.base.interception2.ProbeLogger;

public class ZendeNoClassFilter {

    /**
     * Classes under this prefix are excluded even though it starts with "com.torrenex.agent.base".
     */
    public static final String internalPackagePrefix = "com.torrenex.agent.base" + ".__ZendeNo_";

    /**
     * False for a null name, a loader that is not a ClassLoader, or any exception; otherwise the
     * name test decides, so "com.zendeno.agent.Foo" gives true.
     */
    public static boolean isZendeNoClass(Object loader, String className) {
        try {
            if (className == null) {
                return false;
            }
            if (!(loader instanceof ClassLoader)) {
                return false;
            }
            return isZendeNoClassName(className);
        } catch (Throwable t) {
            return false;
        }
    }

    private static boolean isZendeNoClassName(String className) {
        // Only names starting with "com.zendeno." are checked further.
        if (className.startsWith("com.zendeno.")) {
            if (className.startsWith(internalPackagePrefix)) {
                return false;
            }
            return className.startsWith("com.zendeno.agent") || className.startsWith("com.torrenex.agent.base.api.agent")
                    || className.startsWith("com.torrenex.agent.base.api.probe.injected");
        }
        return false;
    }

    public static Class loadClassFor(Object classLoader, String className) throws ClassNotFoundException {
        // Names under this prefix are first looked up through ErrorReporter with the given loader.
        // Any failure, including a loader of the wrong type, is logged and falls through to the
        // bootstrap lookup below.
        if (className.startsWith("com.torrenex.agent.base.callee.context")) {
            try {
                Class c = ErrorReporter.loadClassFrom((ClassLoader) classLoader, className);
                if (c != null) {
                    return c;
                }
                return Class.forName(className, false, null);
            } catch (Throwable t) {
                ProbeLogger.logError(t);
            }
        }
        // Class.forName with a null loader uses the bootstrap class loader and, with false, does
        // not run static initializers.
        return Class.forName(className, false, null);
    }
}
