package com.torrenex.web.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

class ExpiryFilterTest {

    /** Static scripts and docs get cache headers and are still served by the rest of the chain. */
    @Test
    void setsCacheHeadersAndPassesOn() throws Exception {
        Map<String, Object> headers = new HashMap<>();
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletResponse.class}, (proxy, method, args) -> {
                    if (method.getName().startsWith("set") && method.getName().endsWith("Header")) {
                        headers.put((String) args[0], args[1]);
                    }
                    return null;
                });
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> null);
        boolean[] passed = new boolean[1];
        long before = System.currentTimeMillis();

        new ExpiryFilter().doFilter(request, response, (req, res) -> passed[0] = req == request && res == response);

        assertTrue(passed[0]);
        assertEquals("public, max-age=" + ExpiryFilter.MAX_AGE_SECONDS, headers.get("Cache-Control"));
        assertTrue((Long) headers.get("Expires") >= before + ExpiryFilter.MAX_AGE_SECONDS * 1000);
    }
}
