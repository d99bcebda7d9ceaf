/*
 * Class loader placed over a server's loader so the agent's servlet classes link against that
 * server's classes. Classes in the agent's servers package are loaded from the agent URLs by this
 * loader itself, and names chosen by ClassLoaderCallee go to the bootstrap loader. All other names
 * use normal parent-first delegation. Without agent URLs, wrap returns the parent unchanged.
 */
package com.torrenex.agent.servers.servlet;

import com.torrenex.agent.callee.ClassLoaderCallee;

import java.net.URL;
import java.net.URLClassLoader;

public class ServletClassLoader extends URLClassLoader {
    public static final String AGENT_PACKAGE = "com.torrenex.agent.servers";

    private static URL[] agentUrls;

    public static synchronized void setAgentUrls(URL[] urls) {
        agentUrls = urls;
    }

    public static synchronized ClassLoader wrap(ClassLoader parent) {
        if (agentUrls == null)
            return parent;
        return new ServletClassLoader(agentUrls, parent);
    }

    private ServletClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    @Override protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (name.startsWith(AGENT_PACKAGE)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                c = findClass(name);
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }

        if (ClassLoaderCallee.useSystemClassLoader(name)) {
            return Class.forName(name, true, null);
        }

        return super.loadClass(name, resolve);
    }
}
