/*
 * Base for servlet filters that handle only HTTP traffic: doFilter casts the generic request and
 * response to their HTTP types and passes them to the subclass's doFilterRequest. init and destroy
 * do nothing unless a subclass overrides them.
 */
package com.torrenex.web.servlet;

import com.google.inject.Singleton;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Singleton
public abstract class BaseFilter implements Filter {

    @Override public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // The cast throws ClassCastException if a request or response is not of the HTTP type.
        doFilterRequest((HttpServletRequest)request, (HttpServletResponse)response, chain);
    }

    /**
     * Implementations either pass the request on through chain or write the response themselves.
     */
    protected abstract void doFilterRequest(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException;

    @Override public void init(FilterConfig filterConfig) throws ServletException {
        // nothing todo
    }

    @Override public void destroy() {
        // nothing todo
    }
}
