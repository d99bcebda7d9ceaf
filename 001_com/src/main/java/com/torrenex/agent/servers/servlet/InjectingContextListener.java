package com.torrenex.agent.servers.servlet;

import com.torrenex.agent.callee.SystemCallee;

import java.util.Collections;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.FilterRegistration;
import javax.servlet.ServletContext;

/**
 * End-user monitoring for a starting servlet context: adds the injecting filter before all others,
 * for every path. Loaded through ServletClassLoader, so it binds against the context's servlet API.
 */
public class InjectingContextListener extends AgentContextListener {

    @Override protected void initialize(final ServletContext servletContext) {
        Filter filter = (Filter) SystemCallee.getInjectionFilter(servletContext.getClass().getClassLoader(), new FilterConfig() {
            @Override public String getFilterName() {
                return FILTER_NAME;
            }

            @Override public ServletContext getServletContext() {
                return servletContext;
            }

            @Override public String getInitParameter(String name) {
                return null;
            }

            @Override public Enumeration<String> getInitParameterNames() {
                return Collections.emptyEnumeration();
            }
        });
        // null when the context has the filter already
        FilterRegistration.Dynamic registration = filter == null ? null : servletContext.addFilter(FILTER_NAME, filter);
        if (registration != null) {
            registration.addMappingForUrlPatterns(null, false, "/*");
        }
    }
}
