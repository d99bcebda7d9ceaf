/*
 * Records classes once by name with an integer type code. It also classifies a class by walking
 * its superclass chain and interface graph for servlet, JSP page, filter and Jetty handler types.
 * register keeps the first code per class name in a concurrent map and hands only new non-zero
 * codes to the subclass's recordClass.
 */
package com.torrenex.agent.base.flags;

import java.util.concurrent.ConcurrentHashMap;

public abstract class ClassRegistry {
    private ConcurrentHashMap<String, Integer> registeredClasses;

    public abstract void recordClass(Class clazz, String className, final int ret);

    public abstract void recordClass(final Class classToTest, final int ret);

    protected ClassRegistry() {
        try {
            registeredClasses = new ConcurrentHashMap<String, Integer>();
        } catch (final Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the code stored for the class name, including 0, or null when the class is null or
     * was never registered.
     */
    public Integer getRegistration(Class clazz) {
        if (clazz != null) {
            return registeredClasses.get(clazz.getName());
        }
        return null;
    }

    /**
     * putIfAbsent makes the first call per class name win, so a duplicate returns false and never
     * reaches recordClass, even under races. A code of 0 is stored but not recorded. Returns true
     * only for a new class with a non-zero code.
     */
    public boolean register(Class clazz, int ret) {
        if (clazz == null) {
            return false;
        }

        String className = clazz.getName();
        if (registeredClasses.putIfAbsent(className, ret) != null) {
            return false;
        }

        if (ret != 0) {
            recordClass(clazz, ret);
            return true;
        }
        return false;
    }

    public int detectType(boolean jakartaServlets, Class ca) {
        return detectTypeRecursive(jakartaServlets, ca, false);
    }


    private static final String SERVLET_JAVAX = "javax.servlet.http.HttpServlet";
    private static final String SERVLET_JAKARTA = "jakarta.servlet.http.HttpServlet";
    private static final String JSP_PAGE_JAVAX = "javax.servlet.jsp.HttpJspPage";
    private static final String JSP_PAGE_JAKARTA = "jakarta.servlet.jsp.HttpJspPage";
    private static final String FILTER_JAVAX = "javax.servlet.Filter";
    private static final String FILTER_JAKARTA = "jakarta.servlet.Filter";

    private static final String JETTY_HANDLER = "org.eclipse.jetty.server.Handler";

    // Returns 2 for a JSP page, 1 for a servlet or Jetty handler, 5 for a filter only and 0 otherwise.
    private static int detectTypeRecursive(boolean jakartaServlets, Class clazz, boolean filterDetected) {
        if (clazz == null) {
            return 0;
        }

        if (clazz.isInterface()) {
            return 0;
        }

        for (Class iface : clazz.getInterfaces()) {
            if (hasSupertype(iface, jakartaServlets ? JSP_PAGE_JAKARTA : JSP_PAGE_JAVAX)) {
                return 2;
            } else if (hasSupertype(iface, JETTY_HANDLER)) {
                return 1;
            } else if (hasSupertype(iface, jakartaServlets ? FILTER_JAKARTA : FILTER_JAVAX)) {
                filterDetected = true;
            }
        }

        final Class parent = clazz.getSuperclass();

        if (parent == null) {
            return filterDetected ? 5 : 0;
        }

        final String pn = parent.getName();

        if (pn.equals(jakartaServlets ? SERVLET_JAKARTA : SERVLET_JAVAX)) {
            return 1;
        }

        return detectTypeRecursive(jakartaServlets, parent, filterDetected);
    }

    /**
     * Depth-first search through the interface graph, true if the type is the target or extends it
     * at any depth.
     */
    private static boolean hasSupertype(Class clazz, String targetName) {
        if (clazz.getName().equals(targetName)) {
            return true;
        }
        return hasInterface(clazz, targetName);
    }

    private static boolean hasInterface(Class clazz, String targetName) {
        final Class[] bc = clazz.getInterfaces();
        for (Class c : bc) {
            if (hasSupertype(c, targetName)) {
                return true;
            }
        }
        return false;
    }
}
