package com.torrenex.agent.instrument;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

/**
 * Makes the proxies that stand for annotations read from class files.
 */
public class ProxyFactory {

	public static Object newProxy(Class<?> type, InvocationHandler handler) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
	}
}
