/*
 * Servlet filter that answers requests under /__torrenex/ itself and, for every other request,
 * gives the chain a response wrapper that can add the tracker script to HTML output. The
 * constructor captures the context path and runs init at once, so the ResponseHandler exists
 * before doFilter is called. The nested FilterFactory loads the filter class through a
 * ServletClassLoader wrapped around the server's loader and builds it reflectively from a
 * FilterConfig object. It returns null on any failure.
 */
package com.torrenex.agent.servers.servlet;

import com.torrenex.agent.AgentConstants;
import com.torrenex.agent.util.LogFacade;
import com.torrenex.agent.base.util.log.LogCategory2;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class InjectingFilter extends ResponseWrappingFilter {

    private final String contextPath;
    private ResponseHandler responseHandler;

    /**
     * Init failures are logged and rethrown, so no half-initialised filter is constructed.
     */
    public InjectingFilter(FilterConfig filterConfig) {
        contextPath = filterConfig.getServletContext().getContextPath();
        try {
            init(filterConfig);
        } catch (ServletException e) {
            LogFacade.log(LogCategory2.COMMON, 0, true, e);
            throw new IllegalStateException(e);
        }
    }

    @Override public void init(FilterConfig filterConfig) throws ServletException {
        super.init(filterConfig);
        responseHandler = new ResponseHandler(filterConfig.getServletContext());
    }

    /**
     * Requests below /__torrenex/ (the tracker script and the load times it reports) are answered
     * here; all others go on with a wrapped response.
     */
    @Override public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException {
        // Both casts must hold and the handler must claim the request. A non-HTTP request or
        // response, or a path outside /__torrenex/, goes on to the wrapping filter chain.
        if (request instanceof HttpServletRequest && response instanceof HttpServletResponse
            && responseHandler.handle((HttpServletRequest) request, (HttpServletResponse) response))
            return;
        super.doFilter(request, response, chain);
    }

    @Override protected HttpServletResponse wrapResponse(HttpServletResponse response) {
        return new InjectingResponseWrapper(response, contextPath);
    }

    /**
     * Creates the enclosing filter through a class loader that can see the agent's servlet classes.
     */
    public static class FilterFactory {
        private static String className() {
            String className = FilterFactory.class.getName();
            // The factory is nested, so its binary name is the filter's name plus
            // "$FilterFactory". Cutting at the last '$' gives the enclosing class, e.g.
            // ...InjectingFilter$FilterFactory becomes ...InjectingFilter.
            return className.substring(0, className.lastIndexOf('$'));
        }

        public static Object create(ClassLoader serverClassLoader, Object filterConfig) {
            try {
                serverClassLoader = ServletClassLoader.wrap(serverClassLoader);
                Class<?> filterClass = serverClassLoader.loadClass(className());
                // FilterConfig is loaded through the same loader so that the constructor lookup
                // matches the servlet API seen by the filter class.
                Class<?> filterConfigClass = serverClassLoader.loadClass("javax.servlet.FilterConfig");
                return filterClass.getConstructor(filterConfigClass).newInstance(filterConfig);
            } catch (Throwable t) {
                AgentConstants.logError(t);
                return null;
            }
        }
    }
}
