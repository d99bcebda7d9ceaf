package com.torrenex.web.servlet;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Lets browsers cache the static folders (scripts and documentation), which change only with a
 * new server version.
 */
public class ExpiryFilter extends BaseFilter {

    static final long MAX_AGE_SECONDS = 24 * 60 * 60;

    @Override
    protected void doFilterRequest(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        response.setHeader("Cache-Control", "public, max-age=" + MAX_AGE_SECONDS);
        response.setDateHeader("Expires", System.currentTimeMillis() + MAX_AGE_SECONDS * 1000);
        chain.doFilter(request, response);
    }
}
