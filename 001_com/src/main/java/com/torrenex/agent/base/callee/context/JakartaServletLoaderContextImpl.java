/*
 * Binds the servlet request accessor to the jakarta.servlet API. The request class is loaded by
 * name, and isJakarta always reports true.
 */
package com.torrenex.agent.base.callee.context;

import com.torrenex.agent.base.script.resolver.ServletRequestAccessor;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of {@link ServletRequestAccessor} for Jakarta.
 */
public class JakartaServletLoaderContextImpl extends ServletRequestAccessor {
    public static final JakartaServletLoaderContextImpl INSTANCE = new JakartaServletLoaderContextImpl();

    @Override
    protected @NotNull Class loadRequestClass() throws ClassNotFoundException {
        // Class.forName resolves through this class's loader and throws ClassNotFoundException if
        // the class is missing.
        return Class.forName("jakarta.servlet.http.HttpServletRequest");
    }

    @Override
    public boolean isJakarta() {
        return true;
    }
}
