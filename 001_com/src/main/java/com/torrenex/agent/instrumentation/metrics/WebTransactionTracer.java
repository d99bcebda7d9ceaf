/*
 * Tracks web requests as transactions. On the outermost servlet invocation of a thread, it may
 * open a call-tree node from a path header, then matches the URL against the configured
 * WebTransactionDef list to start a named transaction. When that outermost invocation ends, it
 * releases both, with an error taken from the thrown exception or from an HTTP status of 400 or
 * more. Per-request state lives in the RequestContext from getRequestState: callDepth turns nested
 * invocations into no-ops, committed suppresses the release, and sampler holds the started
 * transaction id. One shared instance is exposed through getInstance.
 */
package com.torrenex.agent.instrumentation.metrics;

import com.torrenex.agent.CallTreeRegistry;
import com.torrenex.agent.base.calltree.MetricKey;
import com.torrenex.agent.base.script.resolver.AbstractServletInterceptor;
import com.torrenex.agent.base.script.resolver.ServletRequestAccessor;
import com.torrenex.agent.config.transactions.PolicyDef;
import com.torrenex.agent.config.transactions.TransactionDef;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.config.transactions.WebTransactionDef;
import com.torrenex.agent.trace.MetricsContext;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class WebTransactionTracer extends AbstractServletInterceptor {

	private static WebTransactionTracer INSTANCE = new WebTransactionTracer();
	public static final String TORRENEX_PATH_PREFIX = "/__torrenex/";
	private List<WebTransactionDef> transactionDefs = new ArrayList<WebTransactionDef>();
	
	public static WebTransactionTracer getInstance() {
		return INSTANCE;
	}

	/**
	 * Replaces the whole list. resolveTransaction reads this field on every call, so the new list
	 * applies from the next resolved request.
	 */
	public void setTransactionDefs(List<WebTransactionDef> transactionDefs) {
		this.transactionDefs = transactionDefs;
	}
	
	protected WebTransactionTracer() {
		super("x-ejt-pws", false);
	}
	
	@Override
	protected boolean isTrackingEnabled() {
		return false;
	}
	
	@Override
	protected boolean hasServletApi() {
		return true;
	}

	@Override
	protected void invokeTarget(ServletRequestAccessor accessor, Object subject, Object argument) {
		RequestContext context = getRequestState();
		// Only depth 1, the outermost invocation on this thread, starts anything. Nested calls
		// just raise the counter, which handleFailure lowers again.
		context.callDepth++;
		if (context.callDepth == 1) {
			Class cls = subject.getClass();
			if (excludedServlets.contains(cls.getName())) {
				// Marking the request committed makes handleFailure skip every release for it,
				// while still resetting the state.
				context.committed = true;
				return;
			}

			String url = null;
			String queryString = null;
			MetricKey path = null;
			// Any failure while reading the request is swallowed. If url is still null, nothing is
			// started for this request.
			try {
				url = accessor.getRequestURI(argument);
				queryString = accessor.getQueryString(argument);
				String pathHeader = accessor.getHeader(argument, constructorArgs);
				if (pathHeader != null) {
					path = MetricKey.parse(pathHeader);
				}
			} catch (Throwable e) {
				//NOP
			}
			if (url != null) {
				if (url.contains(TORRENEX_PATH_PREFIX)) {
					context.committed = true;
				} else {
					if (path != null) {
						// The value returned by enterNode is kept in startTime and later passed to
						// releaseObject. A value of 0 skips that release.
						context.startTime = CallTreeRegistry.getInstance().getThreadContext().enterNode(path, 0, true);
					}
					resolveTransaction(url, queryString, context);
				}
			}
		}
	}

	public void resolveTransaction(String path, String queryString, RequestContext context) {
		context.sampler.reset();
		String url = path;
		// For example, path /orders with query id=7 is matched as /orders?id=7, while an empty
		// query adds nothing.
		if (queryString != null && queryString.length() > 0) {
			url = url + "?" + queryString;
		}
		TransactionDef policy = null;
		String name = null;
		WebTransactionDef.WebTransactionEnvironment environment = null;
		// The loop stops once both a name and a policy are found. The first matching def marked
		// discard ends resolution with nothing pushed. Otherwise the policy comes from the first
		// matching def with an active policy and the name from the first with active naming, which
		// may be different defs.
		for (int i = 0; i < transactionDefs.size() && (name == null || policy == null); i++) {
			WebTransactionDef def = transactionDefs.get(i);
			Matcher matcher = def.matchesWithMatcher(url);
			if (matcher != null) {
				if (def.isDiscard()) {
					return;
				}
				if (policy == null && def.isPolicyActive()) {
					policy = def;
				}
				if (name == null && def.isNamingActive()) {
					environment = new WebTransactionDef.WebTransactionEnvironment(matcher, path, queryString);
					name = WebTransactionDef.getTransactionName(def.getNaming().getNamingElements(), environment);
				}
			}
		}
		// Without a name no transaction starts, even if a policy matched. A policy that resolves
		// to DISCARD_POLICY_DEF for this name also starts none.
		if (name != null) {
			PolicyDef matchedPolicyDef = policy == null ? null : policy.findPolicyDef(name);
			if (matchedPolicyDef == TransactionDef.DISCARD_POLICY_DEF) {
				return;
			}
			context.sampler.push(CallTreeRegistry.getInstance().getThreadContext().startObjectTransaction(name, environment, TransactionType.WEB, true, matchedPolicyDef, null));
		}
	}

	@Override
	protected void handleFailure(Throwable thrown) {
		RequestContext context = getRequestState();
		// The callDepth > 0 guard keeps an extra exit from driving the counter negative. Only the
		// exit that brings it back to 0 releases anything.
		if (context.callDepth > 0) {
			context.callDepth--;
			if (context.callDepth == 0) {
				try {
					if (!context.committed) {
						Object error = null;
						// A metricID of 0 skips the transaction release. An exception takes
						// precedence over the status: for example, status 404 with no exception
						// reports the Integer 404 as the error, for both the transaction and the
						// node.
						long metricID = context.sampler.pop(0L);
						if (metricID != 0) {
							if (thrown != null) {
								error = thrown;
							} else if (context.statusCode >= 400) {
								error = context.statusCode;
							}
							CallTreeRegistry.getInstance().getThreadContext().releaseObject(metricID, error);
						}
						if (context.startTime != 0) {
							CallTreeRegistry.getInstance().getThreadContext().releaseObject(context.startTime, error);
						}
					}
				} finally {
					// Runs even if a release throws, so the next request on this thread starts
					// from reset state.
					context.reset();
				}
			}
		}
	}

	@Override
	public void setStatus(Class clz, Object subject, int sc) {
		RequestContext context = getRequestState();
		if (context.callDepth > 0) {
			// The status is only stored while a transaction is on the sampler, so status-based
			// errors apply only to requests whose transaction was started.
			if (!context.sampler.isEmpty()) {
				context.statusCode = sc;
			}
		}
	}
}
