/*
 * Tracks outgoing HTTP client calls. The static settings loaded by setConfiguration, and shared by
 * every instance, decide URL filtering, URL rewriting, full-URL capture and whether timing ends
 * when the body is consumed. When a request span ends, bindSpan stamps its end time, counts it by
 * outcome, emits a child event if event recording is on, and then closes the event.
 * fillTelemetryData reads and resets the counters once per telemetry period.
 */
package com.torrenex.agent.base.apachehttp;

import com.torrenex.agent.base.AgentBootstrap;
import com.torrenex.agent.base.AgentBridge;
import com.torrenex.agent.base.ScriptContextStore;
import com.torrenex.agent.base.ThreadContext;
import com.torrenex.agent.base.interception.BaseContext;
import com.torrenex.agent.base.interception.Span;
import com.torrenex.agent.base.callback.StringExpander;
import com.torrenex.agent.base.callback.StringPredicate;
import com.torrenex.agent.base.flags.BaseConfig;
import com.torrenex.agent.base.flags.TelemetryFiller;
import com.torrenex.agent.base.event.BaseProbeEvent;
import com.torrenex.agent.base.support.InstrumentationState;

import java.net.URI;
import java.net.URL;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HttpClientTimingProbe extends HttpUrlConnectionTracker implements TelemetryFiller {

	/**
	 * These settings are static, so a new configuration on any instance changes them for all
	 * instances; bodyTiming starts from the default timing until configured.
	 */
	private static boolean captureEnabled = true;
	private static StringExpander urlRewriter;
	private static StringPredicate urlFilter;
	private static boolean bodyTiming = TimingType.isBodyConsumed(HookSettings.defaultTiming);

	/**
	 * Per-period counters, zeroed by fillTelemetryData and by turning recording off; requestBytes
	 * sums getTimeOfKind(4) over spans with outcome 0.
	 */
	private final AtomicLong requestCount = new AtomicLong();
	private final AtomicLong requestBytes = new AtomicLong();
	private final AtomicLong responseCount = new AtomicLong();
	private final AtomicLong otherCount = new AtomicLong();

	public HttpClientTimingProbe() {
		super(true, "x-ejt-ws-cs");
	}

	@Override
	public boolean isUrlTracking() {
		return urlFilter != null;
	}

	@Override
	public boolean isHttpTracking() {
		return urlRewriter != null;
	}

	/**
	 * A null filter accepts every URL, and a filter script that throws also counts as acceptance;
	 * its stack trace is printed only while debugging user scripts.
	 */
	@Override
	public boolean shouldContinueRemote(HookContext info, boolean redirect, String url) {
		try {
			return urlFilter == null || urlFilter.accepts(ScriptContextStore.getInstance(), url);
		} catch (Throwable e) {
			if (isDebugUserScripts())
				e.printStackTrace();
			return true;
		}
	}

	@Override
	public String nameForUrl(HookContext info, boolean redirect, String protocol, URL url) {
		// With no rewriter script, UrlSanitizer rebuilds the name from scheme, host, non-default
		// port and path.
		return UrlSanitizer.sanitizeUrlWithScript(protocol, url, urlRewriter);
	}

	@Override
	public String remoteHeaderValue(HookContext info, boolean redirect, String spec) {
		return UrlSanitizer.sanitizeWithScript(spec, urlRewriter);
	}

	@Override
	public String nameForUri(HookContext info, boolean redirect, URI url) {
		return UrlSanitizer.sanitizeUriWithScript(url, urlRewriter);
	}

	@Override
	public boolean isDeferredCompletion() {
		return bodyTiming;
	}

	@Override
	public boolean isIncludeUrl() {
		return captureEnabled;
	}

	@Override
	public RequestSpan startSpan(String name, String id, String hash, String statement) {
		// The four-argument variant returns the Apache-specific state, and the three-argument
		// variant returns a plain RequestSpan.
		return new ApacheHttpInterceptor.ApacheResponseState(contextImpl, name, id, hash, statement);
	}
	
	@Override
	@NotNull
	public RequestSpan startSpan(String name, String id, String hash) {
		return new RequestSpan(contextImpl, name, id, hash);
	}

	@Override
	protected void bindSpan(@Nullable AgentBridge store, RequestSpan requestState) {
		// The end stamp must come first, because the outcome, the counters and the event all read
		// the finished span.
		ThreadContext.stampEnd(requestState);
		int outcome = requestState.getOutcome();
		// Counting and emitting both read requestState, so they stay before finishEvent.
		accumulate(requestState, outcome);
		finishSpanWith(requestState, outcome);
		contextImpl.finishEvent(requestState);
	}

	@Override
	protected void finishSpanWith(RequestSpan ioTaskState, int state) {
		// When event recording is off, no event is built, but bindSpan has already counted the
		// span.
		if (!eventRecording) {
			return;
		}
		BaseProbeEvent event = (BaseProbeEvent) contextImpl.enterSpanAt((AgentBridge) null, (Span) ioTaskState, state,
				(Object) null);
		String id = ioTaskState.url;
		// The URL becomes the event descriptor only when one was captured.
		if (id != null) {
			event.withDescriptor(contextImpl, id);
		}
		event.withArguments(ioTaskState.getValues());
		contextImpl.addChild(event);
	}

	@Override
	protected void finishSpan(RequestSpan ioTaskState) {
		// Spans finished this way are counted as "other" and get no event.
		otherCount.incrementAndGet();
	}

	/**
	 * Outcome 0 counts as a request and adds its kind-4 time; outcome 1 counts as a response; any
	 * other value counts as "other".
	 */
	private void accumulate(RequestSpan httpState, int state) {
		if (state == 0) {
			requestBytes.addAndGet(httpState.getTimeOfKind(4));
			requestCount.incrementAndGet();
		} else if (state == 1) {
			responseCount.incrementAndGet();
		} else {
			otherCount.incrementAndGet();
		}
	}

	@Override
	public void setRecording(boolean recording, boolean eventRecording, boolean slowTracing) {
		super.setRecording(recording, eventRecording, slowTracing);
		// Zeroing on disable keeps stale counts from being reported once recording resumes.
		if (!recording) {
			requestCount.set(0);
			requestBytes.set(0);
			responseCount.set(0);
			otherCount.set(0);
		}
	}

	/**
	 * measures needs at least four slots: request count, response count, other count, and the
	 * kind-4 sum averaged per request. For example, 4 requests summing 200 give 50. With no
	 * requests, Long.MIN_VALUE marks that no average exists. Each counter is reset separately, so
	 * an increment that lands between these reads falls into the next period.
	 */
	public void fillTelemetryData(BaseContext context, long[] measures) {
		long requestCountValue = requestCount.getAndSet(0L);
		long requestByteValue = requestBytes.getAndSet(0L);
		measures[0] = requestCountValue;
		measures[1] = responseCount.getAndSet(0L);
		measures[2] = otherCount.getAndSet(0L);
		if (requestCountValue > 0) {
			measures[3] = requestByteValue / requestCountValue;
		} else {
			measures[3] = Long.MIN_VALUE;
		}
	}

	@Override
	public void setConfiguration(BaseConfig baseConfig, InstrumentationState instrumentationState, boolean global) {
		super.setConfiguration(baseConfig, instrumentationState, global);
		// A config of any other type leaves the static settings as they were.
		if (baseConfig instanceof HookSettings) {
			HookSettings config = (HookSettings) baseConfig;
			captureEnabled = config.isFullQuery();
			urlRewriter = config.getHotspotScript();
			urlFilter = config.getTrackingScript();
			bodyTiming = TimingType.isBodyConsumed(config.getTiming());
		}
	}

	public static void setBodyTiming(boolean t) {
		bodyTiming = t;
		// Also stores the value as an agent property, beside the static field.
		AgentBootstrap.setProperty("probe.httpClient.bodyTiming", String.valueOf(t));
	}
}
