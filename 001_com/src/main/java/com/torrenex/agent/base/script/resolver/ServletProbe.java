/*
 * Times servlet requests and names them either by request URI or by a configured set of loaded
 * ObjectRenderer scripts. invokeTarget runs on entry: it classifies the target class and, at the
 * outermost call depth only, reads the URI and a trace header. It may then open an interceptor
 * event and push named nodes onto the thread context, keeping their handles in a per-thread
 * RequestContext. handleFailure runs on exit and unwinds the depth. At depth zero it releases
 * those nodes, picks an error type from the throwable or status code, records the event, and
 * always resets the RequestContext. Static fields hold configuration written by setConfiguration
 * and read by every request, and every wiring call is also forwarded to a NettyHttpInterceptor
 * delegate.
 */
package com.torrenex.agent.base.script.resolver;

import com.torrenex.agent.base.ScriptContextStore;
import com.torrenex.agent.base.ScriptSplitHooks;
import com.torrenex.agent.base.ThreadContext;
import com.torrenex.agent.base.interception.MetaData;
import com.torrenex.agent.base.callback.ObjectRenderer;
import com.torrenex.agent.base.config.SessionLoader;
import com.torrenex.agent.base.flags.BaseConfig;
import com.torrenex.agent.base.flags.BaseInterceptor;
import com.torrenex.agent.base.flags.ClassRegistry;
import com.torrenex.agent.base.flags.ErrorReporter;
import com.torrenex.agent.base.calltree.MetricKey;
import com.torrenex.agent.base.calltree.ProbeDescriptor;
import com.torrenex.agent.base.event.BaseProbeEvent;
import com.torrenex.agent.base.interception2.AbstractRecorder;
import com.torrenex.agent.base.interception2.ProbeContext;
import com.torrenex.agent.base.netty.intercept.NettyHttpInterceptor;
import com.torrenex.agent.base.support.InstrumentationState;
import com.torrenex.agent.base.util.collections.primitive.Counter;

import java.util.Arrays;

import org.jetbrains.annotations.Nullable;

public class ServletProbe extends AbstractServletInterceptor {
	/**
	 * Read once when the class loads; when true, failures thrown by resolver scripts in
	 * applyScripts are printed instead of silently dropped.
	 */
	public static final boolean debugSplitting = Boolean.getBoolean("zendeno.debugSplitting");
	/**
	 * A trace header starting with this prefix is kept whole as a trace id; any other value is
	 * parsed as a MetricKey.
	 */
	public static final String headerPrefix = "J1:";

	public static final String pageImpressionsMetric = "Page Impressions";
	public static final String completedMetric = "Completed";
	public static final String notFoundMetric = "Not Found";
	public static final String averageDurationMetric = "Average Request Duration";

	/**
	 * Adapter handed to SessionLoader.transformClass in setConfiguration; it ignores both names
	 * and rewrites only the bytes.
	 */
	private static final SessionLoader.ClassTransformer jakartaTransformer = new SessionLoader.ClassTransformer() {
		public byte[] transform(String className, String loaderClassName, byte[] bytecode) {
			return JakartaClassTransformer.transform(bytecode);
		}
	};

	/**
	 * The fields from here down to includeQuery are static and written by setConfiguration.
	 * getScripts compares scriptNames and jakartaScriptNames by identity against each
	 * RequestContext, so assigning a new array is what makes every thread reload its scripts.
	 */
	public static ResolverType mode = ResolverType.PATH;
	public static String[] scriptNames;
	/**
	 * Holds suffixed class names in SCRIPT_SERVLET mode; otherwise it is the same array as
	 * scriptNames.
	 */
	private static String[] jakartaScriptNames;
	/**
	 * setTrackingEnabled can turn tracking on only while this is true.
	 */
	static boolean enabled = false;
	public static boolean trackingActive = false;
	public static boolean includeQuery = false;

	final private NettyHttpInterceptor delegate;

	/**
	 * These error codes are the indices into the values array set in getMetaData: 0 Completed, 1
	 * Error, 2 Exception, 3 Not Found.
	 */
	public static final int NO_ERROR = 0;
	public static final int ERROR_STATUS = 1;
	static final int EXCEPTION = 2;
	public static final int NOT_FOUND = 3;

	public ServletProbe() {
		super("x-ejt-ws-cs", true);
		// constructorArgs comes from the superclass and is later passed as the argument array to
		// getHeader, which makes it the header-name argument for the trace header read in
		// invokeTarget.
		delegate = new NettyHttpInterceptor(constructorArgs);
	}

	public NettyHttpInterceptor getDelegate() {
		return delegate;
	}

	@Override
	public MetaData getMetaData() {
		MetaData probe = MetaData.create("Servlet/JSP").setVisible(true).setRequired(true).setEditable(true);
		ProbeDescriptor probeDescriptor = (ProbeDescriptor) probe;
		probeDescriptor.addBooleanColumn(pageImpressionsMetric, true);
		// The "Errors" count covers both codes 1 and 2, while the duration column spans all four
		// codes.
		probeDescriptor.addIndexedCount(completedMetric, new int[] { NO_ERROR }, "pi", true);
		probeDescriptor.addIndexedCount("Errors", new int[] { ERROR_STATUS, EXCEPTION }, "pe", true);
		probeDescriptor.addIndexedCount(notFoundMetric, new int[] { NOT_FOUND }, "pn", true);
		probeDescriptor.setCategory(averageDurationMetric);
		probeDescriptor.addIndexedDuration(averageDurationMetric, new int[] { NO_ERROR, ERROR_STATUS, EXCEPTION, NOT_FOUND }, "rd", true);
		// The order must match the code values above, because each code is used as an index into
		// this array.
		probeDescriptor.setValues(new String[] { completedMetric, "Error", "Exception", notFoundMetric });
		return probeDescriptor;
	}

	@Override
	protected boolean isTrackingEnabled() {
		return true;
	}

	@Override
	protected boolean hasServletApi() {
		return false;
	}

	@Override
	protected void invokeTarget(ServletRequestAccessor requestAccessor, Object request, Object response) {
		RequestContext requestContext = getRequestState();
		// The class of the second argument is classified, while the URI, headers and query are
		// read from the third. A null second argument gives 0, and only classifications 1, 2 and 5
		// are handled below.
		int classification = request == null ? 0
				: classifyRequest(requestAccessor, requestContext, contextImpl, request.getClass(), response);
		// Stored so that handleFailure acts on the same classification when the call exits.
		requestContext.setLevel(classification);
		if (classification == 1 || classification == 2 || classification == 5) {
			try {
				// callDepth counts nested entries within one request. Only the outermost entry
				// (depth 1) records, so a nested entry does not open a second event.
				requestContext.callDepth++;
				boolean remoteTracking = isRemoteTracking();
				// Recording happens when tracking is active or when the context is suspended;
				// remote tracking alone only enters the metric node.
				boolean record = trackingActive || contextImpl.isSuspended();
				if (requestContext.callDepth == 1 && (remoteTracking || record)) {
					Class<? extends Object> servletClass = request.getClass();
					if (excludedServlets.contains(servletClass.getName())) {
						// Marking the request committed makes handleFailure skip all reporting
						// while still resetting the state at depth zero.
						requestContext.committed = true;
					} else {
						String servletPath = null;
						MetricKey metricKey = null;
						String traceId = null;
						try {
							servletPath = requestAccessor.getRequestURI(response);
							String traceHeader = requestAccessor.getHeader(response, constructorArgs);
							if (traceHeader != null) {
								// For example, a header value "J1:abc" becomes the trace id, while
								// any other value is parsed as a MetricKey.
								if (traceHeader.startsWith(headerPrefix)) {
									traceId = traceHeader;
								} else {
									metricKey = MetricKey.parse(traceHeader);
								}
							}
						} catch (Throwable unused) {
						}
						// If reading the URI failed, servletPath stays null and no event or HTTP
						// node is created for this request.
						if (servletPath != null && record) {
							InterceptorException exception = null;
							if (contextImpl.isSuspended()) {
								if (includeQuery) {
									String query = requestAccessor.getQueryString(response);
									// queryPart appends "?" plus the query. For example, "/shop"
									// with query "id=3" gives "/shop?id=3", while a blank query
									// adds nothing.
									requestContext.servletPath = servletPath + queryPart(query);
								}
								// The event object is created before naming and bound afterwards
								// to the script label, or to the path when no label came back.
								exception = new InterceptorException(null);
								requestContext.interceptor = exception;
								ErrorReporter.detachMetric(contextImpl, exception);
							}
							String scriptResult = applyScripts(requestAccessor, servletPath, response, requestContext);
							if (exception != null) {
								exception.bind(contextImpl, scriptResult != null ? scriptResult : servletPath);
							}
						}
						if (traceId != null && ScriptSplitHooks.enabled) {
							long jdBeginSplit = ErrorReporter.sessionIdFor(traceId);
							// The handle from sessionIdFor is kept in endTime, so handleFailure
							// releases it when the request exits.
							requestContext.threadContext.recordLevel(jdBeginSplit, 0, true, true);
							requestContext.endTime = jdBeginSplit;
						}
						if (metricKey != null && remoteTracking) {
							// The node handle is kept in startTime so handleFailure can release it
							// with the error data.
							requestContext.startTime = requestContext.threadContext.enterNode(metricKey, 4, true);
						}
					}
				}
				if (classification == 2) {
					// depthIndex counts nested classification-2 entries; classifyRequest records a
					// servlet path only while it is 0.
					requestContext.depthIndex++;
				}
			} catch (Throwable t) {
				try {
					// Any failure here is passed to handleThrowable, and a failure inside that is
					// only printed, so the request itself goes on.
					handleThrowable(t);
				} catch (Throwable u) {
					u.printStackTrace();
				}
			}
		}
	}

	/**
	 * Null or whitespace-only input yields "". Otherwise the untrimmed query is prefixed with "?".
	 */
	private static String queryPart(String query) {
		if (query != null && query.trim().length() != 0) {
			query = "?" + query;
		} else {
			query = "";
		}
		return query;
	}

	@Override
	protected void handleFailure(Throwable throwable) {
		RequestContext requestContext = getRequestState();
		int classification = requestContext.getLevel();
		if (classification == 1 || classification == 2 || classification == 5) {
			// The guard ignores exits that had no matching entry, so callDepth never goes
			// negative.
			if (requestContext.callDepth > 0) {
				requestContext.callDepth--;
				if (requestContext.callDepth == 0) {
					try {
						if (!requestContext.committed) {
							int errorType = NO_ERROR;
							String descriptor = null;
							Object errorData = null;
							// The error type and descriptor are derived only when invokeTarget
							// created an interceptor event; otherwise errorType stays NO_ERROR.
							if (requestContext.interceptor != null) {
								requestContext.interceptor.open(contextImpl);
								contextImpl.finishEvent(requestContext.interceptor);
								if (requestContext.servletPath != null) {
									descriptor = requestContext.servletPath;
								}
								if (throwable != null) {
									if (descriptor == null) {
										descriptor = requestContext.interceptor.getName();
									}
									// Unwraps one level, so a wrapped exception is reported by its
									// cause.
									if (throwable.getCause() != null) {
										throwable = throwable.getCause();
									}
									errorData = throwable;
									// toString of an arbitrary throwable can itself throw, so the
									// fallback uses the class name.
									try {
										descriptor += " (Throwable: " + throwable.toString() + ")";
									} catch (Throwable unused) {
										descriptor += " (Throwable: " + throwable.getClass().getName() + ")";
									}
									errorType = EXCEPTION;
								} else if (requestContext.statusCode == 404) {
									errorData = requestContext.statusCode;
									errorType = NOT_FOUND;
								} else if (requestContext.statusCode >= 400) {
									errorData = requestContext.statusCode;
									if (descriptor == null) {
										descriptor = requestContext.interceptor.getName();
									}

									descriptor += " (Status " + requestContext.statusCode + ")";
									errorType = ERROR_STATUS;

								}
							}
							// Releases the nodes opened in invokeTarget, passing the error data
							// along.
							if (requestContext.startTime != 0) {
								requestContext.threadContext.releaseObject(requestContext.startTime, errorData);
							}
							if (requestContext.endTime != 0) {
								requestContext.threadContext.releaseObject(requestContext.endTime, errorData);
							}
							// Holds every handle pushed by recordHttpEvent. If any release returns
							// false, the event is recorded as NO_ERROR.
							Counter imp = requestContext.sampler;
							while (!imp.isEmpty()) {
								long resumeThreadId = imp.pop(0);
								if (!requestContext.threadContext.releaseObject(resumeThreadId, errorData)) {
									errorType = NO_ERROR;
								}
							}
							if (requestContext.interceptor != null) {
								// The event is entered with the chosen error type, labelled only
								// when a descriptor exists, and then attached as a child.
								BaseProbeEvent pe = (BaseProbeEvent) contextImpl.enterSpanAt(requestContext.threadContext, requestContext.interceptor, errorType, null);
								if (descriptor != null) {
									pe.withDescriptor(contextImpl, descriptor);
								}
								contextImpl.addChild(pe);
							}
						}
					} finally {
						// Runs in finally so the next request on this thread starts from clean
						// state even if reporting throws.
						requestContext.reset();
					}
				}
			}
			// Unwound independently of callDepth, so it mirrors every classification-2 entry,
			// including nested ones.
			if (classification == 2 && requestContext.depthIndex > 0) {
				requestContext.depthIndex--;
			}
		}
	}

	/**
	 * The classification is cached per class in the ClassRegistry. On first sight the type is
	 * detected using the accessor's Jakarta flag and registered. If that first sight is type 2
	 * outside a nesting, its servlet path is also recorded. Later calls only return the cached
	 * value.
	 */
	private int classifyRequest(ServletRequestAccessor requestAccessor, RequestContext requestContext, ProbeContext probeContext, Class<? extends Object> servletClass,
			Object servletRequest) {
		ClassRegistry statistics = probeContext.getStatistics();
		Integer classificationObject = statistics.getRegistration(servletClass);
		if (classificationObject == null) {
			int newClassification = statistics.detectType(requestAccessor.isJakarta(), servletClass);
			statistics.register(servletClass, newClassification);
			if (servletRequest != null) {
				if (newClassification == 2) {
					if (requestContext.depthIndex == 0) {
						recordServletPath(requestAccessor, statistics, servletClass, servletRequest);
					}
				}
			}
			return newClassification;
		} else {
			return classificationObject.intValue();
		}
	}

	private void recordServletPath(ServletRequestAccessor requestAccessor, ClassRegistry statistics, Class<? extends Object> servletClass, Object dispatcherRequest) {
		if (dispatcherRequest != null) {
			try {
				String servletPath = requestAccessor.getServletPath(dispatcherRequest);
				if (servletPath != null) {
					// Failures are swallowed, so a missing path just leaves the class without a
					// recorded path.
					statistics.recordClass(servletClass, servletPath, 2);
				}
			} catch (Throwable unused) {
			}
		}
	}

	/**
	 * Returns the label used to bind the event, or null. In PATH mode, or when no scripts are
	 * loaded, the path is used with probe id 1. Otherwise each renderer gets a request wrapper,
	 * and every non-null label is recorded with probe id 20 + i. With several scripts the labels
	 * are joined by tabs, for example "a" and "b" give "a\tb". The path is used as a fallback only
	 * if every script threw. If all returned null, or the array is empty, the result is null.
	 */
	private String applyScripts(ServletRequestAccessor requestAccessor, String servletPath, Object servletRequest, RequestContext requestState) {
		String descriptor = null;
		try {
			ObjectRenderer[] scripts = getScripts(requestAccessor, servletRequest, requestState, requestAccessor.getHttpServletRequestClass());

			if (scripts == null || mode == ResolverType.PATH) {
				recordHttpEvent(servletPath, 1, requestState);
				descriptor = servletPath;
			} else {
				boolean found = false;
				StringBuilder stringBuilder = null;
				for (int i = 0; i < scripts.length; i++) {
					try {
						ScriptContextStore scriptContextStore = ScriptContextStore.getInstance();
						Object requestInfo = requestState.wrap(requestAccessor, servletRequest, servletPath);
						String label = scripts[i].render(scriptContextStore, requestInfo);
						// Set as soon as any renderer returns without throwing, even with null,
						// and that suppresses the path fallback below.
						found = true;
						if (label != null) {
							recordHttpEvent(label, 20 + i, requestState);
							if (scripts.length > 1) {
								if (stringBuilder == null) {
									stringBuilder = new StringBuilder(label);
								} else {
									stringBuilder.append('\t').append(label);
								}
							} else {
								descriptor = label;
							}
						}
					} catch (Throwable e) {
						if (debugSplitting) {
							e.printStackTrace();
						}
					}
				}
				if (stringBuilder != null) {
					descriptor = stringBuilder.toString();
				} else if (!found && scripts.length > 0) {
					recordHttpEvent(servletPath, 1, requestState);
					descriptor = servletPath;
				}
			}
		} catch (Throwable unused) {
		}
		return descriptor;
	}

	@Nullable
	private ObjectRenderer[] getScripts(ServletRequestAccessor requestAccessor, Object servletRequest, RequestContext requestContext, Class<?> httpServletRequestClass) {
		ObjectRenderer[] scripts;
		if (requestAccessor.isJakarta()) {
			if (servletRequest != null && (jakartaScriptNames != requestContext.responseNames || mode != requestContext.mode) && httpServletRequestClass != null) {
				requestContext.responseNames = jakartaScriptNames;
				requestContext.mode = mode;
				requestContext.responseMatchers = loadScripts(requestContext.responseNames, httpServletRequestClass.getClassLoader());
			}
			scripts = requestContext.responseMatchers;
		} else {
			if (servletRequest != null && (scriptNames != requestContext.requestNames || mode != requestContext.mode) && httpServletRequestClass != null) {
				requestContext.requestNames = scriptNames;
				requestContext.mode = mode;
				requestContext.requestMatchers = loadScripts(requestContext.requestNames, httpServletRequestClass.getClassLoader());
			}
			scripts = requestContext.requestMatchers;
		}
		return scripts;
	}

	/**
	 * Does nothing unless tracking is active. The node handle is pushed onto the sampler so that
	 * handleFailure releases it at exit.
	 */
	private void recordHttpEvent(String servletPath, final int probeId, RequestContext requestState) {
		if (servletPath != null && trackingActive) {
			long entered = requestState.threadContext.enterNamed("HTTP: " + servletPath, probeId, true);
			requestState.sampler.push(entered);
		}
	}

	/**
	 * Instantiates one renderer per name. Any single failure discards the whole array and returns
	 * null, as does null input.
	 */
	public static ObjectRenderer[] loadScripts(String[] scripts, ClassLoader cl) {
		if (scripts != null) {
			try {
				ObjectRenderer[] matchers = new ObjectRenderer[scripts.length];
				for (int i = 0; i < scripts.length; i++) {
					matchers[i] = (ObjectRenderer) SessionLoader.instantiateClass(scripts[i], cl);
				}
				return matchers;
			} catch (Throwable e) {
				System.err.println("ZendeNo> Could not load scripts " + Arrays.toString(scripts));
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	/**
	 * Deactivation always applies; activation only takes effect once configuration has set
	 * enabled.
	 */
	public static void setTrackingEnabled(boolean active) {
		if (enabled || !active) {
			trackingActive = active;
		}
	}

	@Override
	public void setConfiguration(BaseConfig config, InstrumentationState state, boolean loggedIn) {
		super.setConfiguration(config, state, loggedIn);
		if (config instanceof ScriptResolverConfig) {
			ScriptResolverConfig servletConfig = (ScriptResolverConfig) config;
			enabled = servletConfig.isUrlSplitting();
			includeQuery = servletConfig.isFullQuery();
			mode = servletConfig.getSplitType();
			scriptNames = servletConfig.getResolvers();
			if (scriptNames != null && mode == ResolverType.SCRIPT_SERVLET) {
				String[] scriptJakartaNames = new String[scriptNames.length];
				for (int i = 0; i < scriptJakartaNames.length; i++) {
					scriptJakartaNames[i] = scriptNames[i] + JakartaClassTransformer.suffix;
					SessionLoader.transformClass(scriptNames[i], scriptJakartaNames[i], jakartaTransformer);
				}
				jakartaScriptNames = scriptJakartaNames;
			} else {
				jakartaScriptNames = scriptNames;
			}
		}
		if (state == InstrumentationState.DISABLED) {
			enabled = false;
		}
		if (!enabled) {
			trackingActive = false;
		} else {
			trackingActive = ScriptSplitHooks.enabled;
		}
		delegate.setConfiguration(config, state, loggedIn);
	}

	@Override
	public BaseInterceptor tracking(boolean addTimer, boolean[] dispatcher, int requestPartsCount) {
		// The delegate is configured first; the superclass's return value is what callers get.
		delegate.tracking(addTimer, dispatcher, requestPartsCount);
		return super.tracking(addTimer, dispatcher, requestPartsCount);
	}

	@Override
	public void setRecording(boolean callDepth, boolean isServlet, boolean isFilter) {
		delegate.setRecording(callDepth, isServlet, isFilter);
		super.setRecording(callDepth, isServlet, isFilter);
	}

	@Override
	public void setContext(ProbeContext ic) {
		delegate.setContext(ic);
		super.setContext(ic);
	}

	@Override
	public void setRecorder(AbstractRecorder rec) {
		delegate.setRecorder(rec);
		super.setRecorder(rec);
	}

	public static class ScriptConfig {
		final int id;
		final String[] names;
		public ScriptConfig(int id, String[] scriptNames){
			this.id = id;
			this.names = scriptNames;
		}
	}

	/**
	 * Gives scripts lazy access to one request. The query, full URL and method are each fetched on
	 * first use and cached until the next init.
	 */
	public static class RequestInfo implements com.torrenex.agent.base.api.probe.ProbeDescriptor {
		// Sentinel compared by identity: the query string has not been fetched yet
		private static final String UNKNOWN_QUERY = "__zendeno_unknown_query";
		private ServletRequestAccessor requestAccessor;
		private Object request;
		private String uri;
		private String fullUrl;
		private String query;
		private String method;
		private final Object[] headerArgs = new Object[1];

		public void init(ServletRequestAccessor requestAccessor, Object request, String uri) {
			this.requestAccessor = requestAccessor;
			this.request = request;
			this.uri = uri;
			this.fullUrl = null;
			// The sentinel stands in for "not fetched" because null is itself a valid fetched
			// result meaning no query.
			this.query = UNKNOWN_QUERY;
			this.method = null;
		}

		public String getName() {
			return uri;
		}

		public String resolve(String group) {
			// The single-element array is reused for every lookup and passed straight to
			// getHeader(String), with the group used as the header name.
			headerArgs[0] = group;
			return requestAccessor.getHeader(request, headerArgs);
		}

		public String getCategory() {
			if (query == UNKNOWN_QUERY) {
				query = requestAccessor.getQueryString(request);
			}
			return query;
		}

		public String getDescription() {
			if (fullUrl == null) {
				String query = getCategory();
				if (query == null) {
					fullUrl = uri;
				} else {
					// For example, uri "/a" with query "x=1" gives "/a?x=1". The result is cached
					// for later calls.
					fullUrl = uri + "?" + query;
				}
			}
			return fullUrl;
		}

		public String getGroup() {
			if (method == null) {
				method = requestAccessor.getMethod(request);
			}
			return method;
		}

		public Object getTarget() {
			return request;
		}
	}

}
