/*
 * Supplies the javax HttpServletRequest class to ServletRequestAccessor by loading it by name, and
 * marks the accessor as non-Jakarta.
 */
package com.torrenex.agent.base.callee.context;

import com.torrenex.agent.base.script.resolver.ServletRequestAccessor;

import org.jetbrains.annotations.NotNull;

public class ServletLoaderContextImpl extends ServletRequestAccessor {

    public static final ServletLoaderContextImpl INSTANCE = new ServletLoaderContextImpl();

    @NotNull
    @Override
    protected Class loadRequestClass() throws ClassNotFoundException {
        // If the class is absent, ClassNotFoundException propagates to the caller.
        return Class.forName("javax.servlet.http.HttpServletRequest");
    }

    @Override
    public boolean isJakarta() {
        return false;
    }

}
