/*
 * Request wrapper that presents a rewritten path: on every call, the wrapped request's URI, full
 * URL and path info are each passed through the given function. All other request data comes
 * unchanged from the wrapped request.
 */
package com.torrenex.web.servlet;

import java.util.function.Function;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class UrlRewritingRequest extends HttpServletRequestWrapper {

    private Function<String, String> urlRewriter;

    public UrlRewritingRequest(HttpServletRequest request, Function<String, String> urlRewriter) {
        super(request);
        this.urlRewriter = urlRewriter;
    }

    @Override public String getRequestURI() {
        return urlRewriter.apply(getWrappedRequest().getRequestURI());
    }

    @Override public StringBuffer getRequestURL() {
        return new StringBuffer(urlRewriter.apply(getWrappedRequest().getRequestURL().toString()));
    }

    @Override public String getPathInfo() {
        return urlRewriter.apply(getWrappedRequest().getPathInfo());
    }

    public HttpServletRequest getWrappedRequest() {
        return (HttpServletRequest) super.getRequest();
    }

    /**
     * Returns the same wrapped request as the base class, so code that unwraps this request sees
     * the original, unrewritten paths.
     */
    @Override public ServletRequest getRequest() {
        return getWrappedRequest();
    }
}
