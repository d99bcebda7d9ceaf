/*
 * Base for agent interceptors that hook servlet request handling. getInterceptionMethods lists the
 * javax and jakarta response status setters, Jetty's handler and context start, and the Servlet,
 * JSP page and Filter entry points, and routes each to a named target method. Each thread keeps
 * its request state in one RequestContext, which is created lazily and reused across requests
 * through reset. intercept, beforeInvoke and afterFailure hand off to subclass hooks and pass any
 * throwable those hooks raise to handleThrowable, printing the stack trace if that also fails, so
 * none of these three rethrows to the instrumented caller. setStatus stores a status code only
 * while this thread is inside a tracked request.
 */
package com.torrenex.agent.base.script.resolver;

import com.torrenex.agent.AgentConstants;
import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.base.callback.ObjectRenderer;
import com.torrenex.agent.base.flags.BaseInterceptor;
import com.torrenex.agent.base.metrics.Metric;
import com.torrenex.agent.base.script.resolver.ServletProbe.RequestInfo;
import com.torrenex.agent.base.util.ClassDefiner;
import com.torrenex.agent.base.util.InterceptionDefinition;
import com.torrenex.agent.base.util.collections.primitive.Counter;
import com.torrenex.agent.base.util.collections.primitive.DefaultTimer;
import com.torrenex.agent.base.util.collections.primitive.CounterStack;
import com.torrenex.agent.servers.servlet.ServletClassLoader;

import java.util.HashSet;

public abstract class AbstractServletInterceptor extends BaseInterceptor {

	/**
	 * Method names and JVM descriptors of the instrumented entry points; each javax and jakarta
	 * pair differs only in the package of its parameter types.
	 */
	public static final String DO_FILTER_METHOD = "doFilter";
	public static final String DO_FILTER_DESC_JAVAX = "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;Ljavax/servlet/FilterChain;)V";
	public static final String DO_FILTER_DESC_JAKARTA = "(Ljakarta/servlet/ServletRequest;Ljakarta/servlet/ServletResponse;Ljakarta/servlet/FilterChain;)V";
	public static final String SERVICE_METHOD = "service";
	public static final String SERVICE_DESC_JAVAX = "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";
	public static final String SERVICE_DESC_JAKARTA = "(Ljakarta/servlet/http/HttpServletRequest;Ljakarta/servlet/http/HttpServletResponse;)V";
	public static final String JSP_SERVICE_METHOD = "_jspService";
	public static final String JSP_SERVICE_DESC_JAVAX = "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";
	public static final String JSP_SERVICE_DESC_JAKARTA = "(Ljakarta/servlet/http/HttpServletRequest;Ljakarta/servlet/http/HttpServletResponse;)V";

	/**
	 * Response methods whose int argument, parameter 0, is passed on to the "status" target.
	 */
	private static final String SEND_ERROR_METHOD = "sendError";
	private static final String SET_STATUS_METHOD = "setStatus";
	/**
	 * Status a RequestContext holds until setStatus records another one; reset restores it.
	 */
	private static final int DEFAULT_STATUS = 200;
	/**
	 * Class names of servlets to leave out, seeded by the constructor with Tomcat's
	 * DefaultServlet; it is protected, so subclasses can add to it or query it.
	 */
	protected final HashSet<String> excludedServlets = new HashSet<String>();
	/**
	 * Gives each thread one RequestContext, made on the thread's first get. The CounterStack
	 * exists only if isTrackingEnabled() is true at that moment, so a thread's context keeps that
	 * choice for as long as it lives.
	 */
	private ThreadLocal<RequestContext> requestState = new ThreadLocal<RequestContext>() {
		@Override
		protected RequestContext initialValue() {
			return new RequestContext(AbstractServletInterceptor.this, isTrackingEnabled() ? new CounterStack() : null);
		}
	};

	/**
	 * Single-element array that holds the interceptor name given to the constructor.
	 */
	protected final Object[] constructorArgs;

	/**
	 * trackingEnabled goes to BaseInterceptor, while the separate isTrackingEnabled hook decides
	 * whether the per-thread counters exist.
	 */
	protected AbstractServletInterceptor(String interceptorName, boolean trackingEnabled) {
		super(trackingEnabled);
		this.constructorArgs = new Object[] { interceptorName };
		this.excludedServlets.add("org.apache.catalina.servlets.DefaultServlet");
	}

	/**
	 * Hook that intercept runs for each matched entry point; source and param are passed through
	 * from intercept unchanged.
	 */
	protected abstract void invokeTarget(ServletRequestAccessor requestAccess, Object source, Object param);

	/**
	 * beforeInvoke calls it with null, and afterFailure calls it with the throwable that was
	 * caught.
	 */
	protected abstract void handleFailure(Throwable failure);

	/**
	 * When this returns false, the Servlet, JSP page and Filter definitions get a null interface
	 * name and lose flag 0x10.
	 */
	protected abstract boolean hasServletApi();

	protected abstract boolean isTrackingEnabled();

	@Override
	public InterceptionMethod[] getInterceptionMethods() {
		// Flags for the Servlet, JSP and Filter entries are 0x2002, plus bit 0x10 when the servlet
		// API is present; for example, they are 0x2012 when hasServletApi() is true.
		boolean servletApi = hasServletApi();
		int servletInterceptionFlags = 0x2002 | (servletApi ? 0x10 : 0);
		int jettyHandlerFlags = 532498;
		// The order is: javax status setters, Jetty handle, Jetty context start, the javax entry
		// points, then the same for jakarta without the context start. Jetty handle passes
		// parameter 2 because parameter 0 is the target string and parameter 1 is Jetty's own
		// Request.
		return new InterceptionMethod[] {
				// javax
				new InterceptionDefinition("javax/servlet/http/HttpServletResponse", SEND_ERROR_METHOD, "(ILjava/lang/String;)V",
						6160).setEnterParameterIndices(new int[] { 0 }).setTargetMethodName("status"),
				new InterceptionDefinition("javax/servlet/http/HttpServletResponse", SEND_ERROR_METHOD, "(I)V",
						6160).setEnterParameterIndices(new int[] { 0 }).setTargetMethodName("status"),
				new InterceptionDefinition("javax/servlet/http/HttpServletResponse", SET_STATUS_METHOD, "(I)V",
						6160).setEnterParameterIndices(new int[] { 0 }).setTargetMethodName("status"),
				new InterceptionDefinition("javax/servlet/http/HttpServletResponse", SET_STATUS_METHOD, "(ILjava/lang/String;)V",
						6160).setEnterParameterIndices(new int[] { 0 }).setTargetMethodName("status"),

				// Jetty
				new InterceptionDefinition("org.eclipse.jetty.server.Handler|-org.eclipse.jetty.server", "handle",
						"(Ljava/lang/String;Lorg/eclipse/jetty/server/Request;Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V",
						jettyHandlerFlags).setTargetMethodName(SERVICE_METHOD).setEnterParameterIndices(
						new int[] { 2 }).setFilter(ClassDefiner.SERVLET),
				// Jetty's servlet context as it starts: end-user monitoring's filter
				new InterceptionDefinition("org/eclipse/jetty/servlet/ServletContextHandler", "startContext", "()V", 6144).setTargetMethodName("contextStart"),

				// Standard
				new InterceptionDefinition(servletApi ? "javax.servlet.Servlet" : null, SERVICE_METHOD, SERVICE_DESC_JAVAX, servletInterceptionFlags).setTargetMethodName(SERVICE_METHOD)
						.setEnterParameterIndices(new int[] { 0 }).setFilter(ClassDefiner.SERVLET),
				new InterceptionDefinition(servletApi ? "javax.servlet.jsp.HttpJspPage" : null, JSP_SERVICE_METHOD, JSP_SERVICE_DESC_JAVAX, servletInterceptionFlags).setTargetMethodName(SERVICE_METHOD)
						.setEnterParameterIndices(new int[] { 0 }).setFilter(ClassDefiner.SERVLET),
				new InterceptionDefinition(servletApi ? "javax.servlet.Filter" : null, DO_FILTER_METHOD, DO_FILTER_DESC_JAVAX, servletInterceptionFlags).setTargetMethodName(SERVICE_METHOD)
						.setEnterParameterIndices(new int[] { 0 }).setFilter(ClassDefiner.SERVLET),

				// Jakarta
				new InterceptionDefinition("jakarta/servlet/http/HttpServletResponse", SEND_ERROR_METHOD, "(ILjava/lang/String;)V", 6160)
						.setEnterParameterIndices(new int[] { 0 }).setTargetMethodName("status"),
				new InterceptionDefinition("jakarta/servlet/http/HttpServletResponse", SEND_ERROR_METHOD, "(I)V", 6160)
						.setEnterParameterIndices(new int[] { 0 }).setTargetMethodName("status"),
				new InterceptionDefinition("jakarta/servlet/http/HttpServletResponse", SET_STATUS_METHOD, "(I)V", 6160)
						.setEnterParameterIndices(new int[] { 0 }).setTargetMethodName("status"),
				new InterceptionDefinition("jakarta/servlet/http/HttpServletResponse", SET_STATUS_METHOD, "(ILjava/lang/String;)V", 6160)
						.setEnterParameterIndices(new int[] { 0 }).setTargetMethodName("status"),

				// Jetty
				new InterceptionDefinition("org.eclipse.jetty.server.Handler|-org.eclipse.jetty.server", "handle",
						"(Ljava/lang/String;Lorg/eclipse/jetty/server/Request;Ljakarta/servlet/http/HttpServletRequest;Ljakarta/servlet/http/HttpServletResponse;)V",
						jettyHandlerFlags).setTargetMethodName(SERVICE_METHOD).setEnterParameterIndices(new int[] { 2 })
						.setFilter(ClassDefiner.JAKARTA_SERVLET),

				// Standard
				new InterceptionDefinition(servletApi ? "jakarta.servlet.Servlet" : null, SERVICE_METHOD, SERVICE_DESC_JAKARTA, servletInterceptionFlags).setTargetMethodName(SERVICE_METHOD)
						.setEnterParameterIndices(new int[] { 0 }).setFilter(ClassDefiner.JAKARTA_SERVLET),
				new InterceptionDefinition(servletApi ? "jakarta.servlet.jsp.HttpJspPage" : null, JSP_SERVICE_METHOD, JSP_SERVICE_DESC_JAKARTA, servletInterceptionFlags).setTargetMethodName(SERVICE_METHOD)
						.setEnterParameterIndices(new int[] { 0 }).setFilter(ClassDefiner.JAKARTA_SERVLET),
				new InterceptionDefinition(servletApi ? "jakarta.servlet.Filter" : null, DO_FILTER_METHOD, DO_FILTER_DESC_JAKARTA, servletInterceptionFlags).setTargetMethodName(SERVICE_METHOD)
						.setEnterParameterIndices(new int[] { 0 }).setFilter(ClassDefiner.JAKARTA_SERVLET), };
	}

	/**
	 * Called as a Jetty servlet context starts, while filters may still be added: end-user monitoring's
	 * listener, loaded where it sees the context's servlet API, adds the filter that injects the tracker
	 * script into pages and answers below /__torrenex/.
	 */
	public void installInjection(Class targetClass, Object handler) {
		// Everything is reached by reflection through the handler's class loader, wrapped by
		// ServletClassLoader, so the servlet API classes are the ones the web application sees.
		// Any failure is logged, and the context start continues.
		try {
			ClassLoader loader = ServletClassLoader.wrap(handler.getClass().getClassLoader());
			Object servletContext = handler.getClass().getMethod("getServletContext").invoke(handler);
			// Builds a ServletContextEvent for the handler's context and passes it to the
			// listener's contextInitialized, as a container does for a registered listener.
			Object event = loader.loadClass("javax.servlet.ServletContextEvent").getConstructor(loader.loadClass("javax.servlet.ServletContext"))
					.newInstance(servletContext);
			Object listener = loader.loadClass(ServletClassLoader.AGENT_PACKAGE + ".servlet.InjectingContextListener").getConstructor().newInstance();
			// Looking the method up by the event's runtime class works because the event was built
			// as exactly ServletContextEvent, the declared parameter type.
			listener.getClass().getMethod("contextInitialized", event.getClass()).invoke(listener, event);
		} catch (Throwable t) {
			AgentConstants.logError(t);
		}
	}

	public void setStatus(Class targetClass, Object response, int statusCode) {
		// Get current request
		if (this.contextImpl.isActive()) {
			// This call creates the thread's context on first use, even when nothing is then
			// stored in it.
			AbstractServletInterceptor.RequestContext requestContext = this.getRequestState();

			// Update state
			if (requestContext.callDepth > 0 && requestContext.interceptor != null) {
				requestContext.statusCode = statusCode;
			}
		}
	}

	/**
	 * Protected so that subclasses work on the same per-thread context.
	 */
	protected RequestContext getRequestState() {
		return this.requestState.get();
	}

	/**
	 * Metric subtype whose getKind always returns -4; RequestContext.interceptor holds one while a
	 * request is tracked.
	 */
	protected static class InterceptorException extends Metric {
		public InterceptorException(String name) {
			super(name);
		}

		@Override
		public int getKind() {
			return -4;
		}
	}

	/**
	 * Mutable per-thread request state that is reused for each request instead of reallocated.
	 * reset clears the per-request fields but leaves callDepth, depthIndex, mode, the matchers and
	 * the names unchanged, so those carry over unless they are set elsewhere.
	 */
	public static class RequestContext extends BaseInterceptor.ThreadState {

		InterceptorException interceptor;
		public Counter sampler = new DefaultTimer();
		public long startTime;
		public long endTime;
		String servletPath;
		public int statusCode = DEFAULT_STATUS;
		/**
		 * Nesting count of intercepted entry points on this thread; setStatus ignores codes while
		 * it is zero.
		 */
		public int callDepth;
		int depthIndex;

		public boolean committed;
		/**
		 * Null when tracking was off as the context was created, so setLevel and getLevel then
		 * need a non-null counter.
		 */
		private CounterStack counter;
		public ObjectRenderer[] requestMatchers;
		public ObjectRenderer[] responseMatchers;
		public String[] requestNames;
		public String[] responseNames;
		public ResolverType mode;

		/**
		 * One RequestInfo is reused by every wrap call, so a returned wrapper is valid only until
		 * the next wrap on this thread.
		 */
		RequestInfo stateWrapper = new RequestInfo();

		public RequestContext(BaseInterceptor context, CounterStack counter) {
			super(context);
			this.counter = counter;
		}

		/**
		 * Pushes and getLevel pops in LIFO order: setLevel(1), then setLevel(3), makes getLevel
		 * return 3 and then 1.
		 */
		public void setLevel(int level) {
			counter.push(level);
		}

		int getLevel() {
			return counter.pop();
		}

		public void reset() {
			this.interceptor = null;
			this.sampler.reset();
			this.servletPath = null;
			this.statusCode = DEFAULT_STATUS;
			this.startTime = 0;
			this.endTime = 0;
			this.committed = false;
		}

		/**
		 * In SCRIPT_SERVLET mode the raw script object is returned; any other mode, null included,
		 * wraps it with the request accessor and servlet path.
		 */
		public Object wrap(ServletRequestAccessor requestAccess, Object scriptObject, String servletPath) {
			if (mode == ResolverType.SCRIPT_SERVLET) {
				return scriptObject;
			} else {
				stateWrapper.init(requestAccess, scriptObject, servletPath);
				return stateWrapper;
			}
		}
	}

	/**
	 * A throwable from invokeTarget goes to handleThrowable; if that throws too, the stack trace
	 * is printed and the request continues.
	 */
	public void intercept(Class targetClass, ServletRequestAccessor requestAccess, Object source, Object param) {
		try {
			this.invokeTarget(requestAccess, source, param);
		} catch (Throwable failure) {
			try {
				this.handleThrowable(failure);
			} catch (Throwable failure2) {
				failure2.printStackTrace();
			}
		}
	}

	/**
	 * Marks the start of a call by passing null to handleFailure, the same hook that afterFailure
	 * feeds with the real throwable.
	 */
	public void beforeInvoke(Class targetClass, ServletRequestAccessor requestAccess) {
		try {
			this.handleFailure(null);
		} catch (Throwable failure) {
			try {
				this.handleThrowable(failure);
			} catch (Throwable failure2) {
				failure2.printStackTrace();
			}
		}
	}

	public void afterFailure(Throwable failure, Class targetClass, ServletRequestAccessor requestAccess) {
		try {
			this.handleFailure(failure);
		} catch (Throwable failure2) {
			try {
				this.handleThrowable(failure2);
			} catch (Throwable failure3) {
				failure3.printStackTrace();
			}
		}
	}
}
