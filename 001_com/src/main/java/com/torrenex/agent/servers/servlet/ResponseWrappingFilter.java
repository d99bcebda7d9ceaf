package com.torrenex.agent.servers.servlet;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * A filter that hands the rest of the chain a wrapped HTTP response; other responses pass
 * unchanged.
 */
public abstract class ResponseWrappingFilter implements Filter {

    @Override public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException {
        if (response instanceof HttpServletResponse) {
            response = wrapResponse((HttpServletResponse)response);
        }
        chain.doFilter(request, response);
    }

    @Override public void destroy() {
    }

    protected abstract HttpServletResponse wrapResponse(HttpServletResponse response);
}
