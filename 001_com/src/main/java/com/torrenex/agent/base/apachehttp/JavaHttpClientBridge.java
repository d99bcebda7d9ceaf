/*
 * A static facade over one HttpBridge that is chosen when the class loads. If the JVM provides
 * java.net.http, a helper class is defined in the platform class loader and instantiated.
 * Otherwise, or if that fails, a no-op bridge is used. Every public method delegates to the chosen
 * bridge.
 */
package com.torrenex.agent.base.apachehttp;

import com.torrenex.agent.base.apachehttp.HttpUrlConnectionTracker.RequestSpan;
import com.torrenex.agent.base.support.ClassDefiner;
import com.torrenex.agent.base.util.ResultCallback;

import java.net.URI;

import org.jetbrains.annotations.Nullable;

public class JavaHttpClientBridge {

	/**
	 * Chosen once during static initialisation and never reassigned.
	 */
	private static HttpBridge<RequestSpan> bridge = createBridge();

	@SuppressWarnings("unchecked")
	private static HttpBridge<RequestSpan> createBridge() {
		String version = System.getProperty("java.version");

		try {
			// Versions that start with "1." are Java 8 or older, which have no java.net.http.
			if (version.startsWith("1.")) {
				return new NoOpHttpClientBridge();
			}
			ClassLoader jvmClassLoader = ClassDefiner.getPlatformClassLoader();
			try {
				jvmClassLoader.loadClass("java.net.http.HttpResponse");
			} catch (Throwable t) {
				// no java.net.http client available
				return new NoOpHttpClientBridge();
			}
			// the helper classes are defined in the JVM class loader so that they resolve java.net.http
			String className = "com.torrenex.agent.base.JavaHttpClientHelperImpl";
			// The nested helper classes and the subscriber are defined in the same loader, so the
			// helper can resolve them. A null result for the main class falls through to the no-op
			// bridge.
			Class clazz = ClassDefiner.loadFromJar(className, jvmClassLoader);
			ClassDefiner.loadFromJar(className + "$BodyHandler", jvmClassLoader);
			ClassDefiner.loadFromJar(className + "$InitialTimeBodyHandler", jvmClassLoader);
			ClassDefiner.loadFromJar("com.torrenex.agent.base.callee.ZendeNoBodySubscriber", jvmClassLoader);
			if (clazz != null) {
				// newInstance needs a public no-argument constructor; any failure is printed and
				// the no-op bridge is returned.
				return (HttpBridge<RequestSpan>) clazz.newInstance();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return new NoOpHttpClientBridge();
	}

	public static Object wrapRequest(Object request, final ResultCallback<RequestSpan> requestTrackerAware,
			RequestSpan value, boolean streamType) {
		return bridge.wrapRequest(request, requestTrackerAware, value, streamType);
	}

	public static int getStatusCode(Object response) {
		return bridge.getStatusCode(response);
	}

	@Nullable
	public static URI getUri(Object request) {
		return bridge.getUri(request);
	}

	public static String getRequestMethod(Object request) {
		return bridge.getRequestMethod(request);
	}

	/**
	 * Fallback with no java.net.http client: it reports an error with a null throwable at once and
	 * returns the request unchanged, and it answers null, "" and 0 for the URI, method and status.
	 */
	public static class NoOpHttpClientBridge implements HttpBridge<RequestSpan> {

		@Override
		public URI getUri(Object request) {
			return null;
		}

		@Override
		public String getRequestMethod(Object request) {
			return "";
		}

		@Override
		public Object wrapRequest(Object request, ResultCallback<RequestSpan> requestTrackerAware,
				RequestSpan value, boolean streamType) {
			requestTrackerAware.onError(value, null);
			return request;
		}

		@Override
		public int getStatusCode(Object response) {
			return 0;
		}
	}
}
