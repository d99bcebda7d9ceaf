/*
 * Measures outgoing HTTP client calls. The inherited tracker asks this probe whether to follow a
 * URL and what name to give it, and the spans built by startSpan are recorded through bindSpan or
 * finishSpan into summed slots 9 to 15. configure sets the pattern, payload mode, segment limit,
 * parameter list and timing that the naming methods read. A HookContext carries the closed and
 * bodyConsumed flags from the first, non-callback call to the later callback. aggregate turns the
 * slots into seven columns.
 */
package com.torrenex.agent.instrumentation.metrics;

import com.torrenex.agent.AgentConfig;
import com.torrenex.agent.CallTreeRegistry;
import com.torrenex.agent.base.AgentBridge;
import com.torrenex.agent.base.ThreadContext;
import com.torrenex.agent.base.interception.Unit;
import com.torrenex.agent.base.calltree.ProbeDescriptor;
import com.torrenex.agent.base.apachehttp.HttpUrlConnectionTracker;
import com.torrenex.agent.base.apachehttp.HookContext;
import com.torrenex.agent.base.apachehttp.ApacheHttpInterceptor.ApacheResponseState;
import com.torrenex.agent.base.metrics.Metric;
import com.torrenex.agent.base.interception2.AbstractRecorder;
import com.torrenex.agent.base.interception2.ProbeContext;
import com.torrenex.agent.base.util.NumericIdMasker;
import com.torrenex.agent.base.util.log.LogCategory2;
import com.torrenex.agent.config.recording.HttpPayloadType;
import com.torrenex.agent.config.recording.HttpProbeConfig;
import com.torrenex.agent.config.recording.HttpTiming;
import com.torrenex.agent.config.recording.HttpTrackingType;
import com.torrenex.agent.config.transactions.naming.UrlSegmentsElement;
import com.torrenex.agent.util.LogFacade;
import com.torrenex.agent.probe.Aggregator;
import com.torrenex.agent.probe.EntryContainer;
import com.torrenex.agent.probe.EntryFactory;
import com.torrenex.agent.probe.ProbeRecorder;
import com.torrenex.agent.probe.Recorder;
import com.torrenex.agent.instrumentation.clients.ClientPatches;
import com.torrenex.agent.instrumentation.clients.HttpClientInstrumentations;
import com.torrenex.agent.instrumentation.clients.OkHttpInstrumentations;
import com.torrenex.agent.trace.MetricsContext;
import com.torrenex.agent.sampling.Transaction;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * Probe that monitors HTTP calls.
 */
public class HttpProbe extends HttpUrlConnectionTracker implements EntryContainer, Aggregator {
	/**
	 * Sorts each RequestSpan by outcome into slots: completed 9 when recorded or 12 when not, HTTP
	 * errors 10 or 13, exceptions 11 or 14. Only completed requests add time to slot 15, so the
	 * average in aggregate covers completed requests only. Metrics that are not RequestSpans are
	 * ignored.
	 */
	@SuppressWarnings("serial")
	private static final MetricsContext.Aggregator requestAggregator = new MetricsContext.Aggregator() {
		@Override
		public void onRecorded(long[] meanValues, Metric counterMetric, boolean recorded) {
			if (counterMetric instanceof RequestSpan) {
				// outcome 0: completed, 1: HTTP error, otherwise exception
				int outcome = ((RequestSpan) counterMetric).getOutcome();
				if (outcome == 0) {
					meanValues[recorded ? 9 : 12] += counterMetric.getCount();
					meanValues[15] += counterMetric.getTimeOfKind(2);
				}
				else if (outcome == 1) {
					meanValues[recorded ? 10 : 13] += counterMetric.getCount();
				}
				else {
					meanValues[recorded ? 11 : 14] += counterMetric.getCount();
				}
			}
		}
	};

	/**
	 * Counts every metric as an exception, in slot 11 when recorded and 14 otherwise, and adds no
	 * time; finishSpan uses it.
	 */
	@SuppressWarnings("serial")
	private static final MetricsContext.Aggregator errorAggregator = new MetricsContext.Aggregator() {
		@Override
		public void onRecorded(long[] meanValues, Metric counterMetric, boolean recorded) {
			meanValues[recorded ? 11 : 14] += counterMetric.getCount();
		}
	};

	/**
	 * Read once at class load, default true, and passed to NumericIdMasker for every path.
	 */
	private static final boolean replaceIds = AgentConfig.getBoolean("httpReplaceIds", true);

	/**
	 * The recorder from setRecorder, kept under its ProbeRecorder type for bindSpan; null until
	 * setRecorder runs.
	 */
	private ProbeRecorder recorder;

	public HttpProbe() {
		super(false, "x-ejt-pws");
	}

	@Override
	public void setRecorder(AbstractRecorder r) {
		super.setRecorder(r);
		recorder = (ProbeRecorder) r;
	}

	/**
	 * Null means every URL is tracked; configure sets it only for a non-blank REGEXP tracking
	 * expression.
	 */
	private Pattern trackingPattern = null;
	
	/**
	 * Used by isFiltered only while untrackedPayload is false; null lets every URL through.
	 */
	private Pattern payloadPattern = null;

	/**
	 * True for the UNTRACKED payload type; it makes isFiltered and shouldContinueRemote use
	 * trackingPattern and the HookContext flags instead of payloadPattern.
	 */
	private boolean untrackedPayload = false;

	private int pathSegments = 3;

	/**
	 * Null drops the query, an empty array (from "*") keeps all of it, otherwise only entries with
	 * these names are kept.
	 */
	private String[] parameters = null;

	private boolean bodyConsumedTiming = HttpProbeConfig.DEFAULT_TIMING == HttpTiming.BODY_CONSUMED;

	@Override
	public boolean isUrlTracking() {
		return trackingPattern != null;
	}

	@Override
	public boolean isHttpTracking() {
		return true;
	}

	/**
	 * With no tracking pattern every URL is followed. Otherwise the whole URL must match, and the
	 * answer is stored in context.closed. In untracked payload mode a callback instead follows the
	 * bodyConsumed flag that isFiltered set on the first call.
	 */
	@Override
	public boolean shouldContinueRemote(HookContext context, boolean callback, String url) {
		Pattern pattern = trackingPattern;
		if (pattern != null) {
			if (callback && untrackedPayload) {
				// continue only if tracked already using url
				return !context.bodyConsumed;
			}
			else {
				boolean result = pattern.matcher(url).matches();
				context.closed = result;
				return result;
			}
		}
		else {
			return true;
		}
	}

	@Override
	public String remoteHeaderValue(HookContext context, boolean callback, String urlStr) {
		try {
			if (isFiltered(context, callback, urlStr)) {
				return null;
			}
			// Each setting is read once, so the shortcut test and buildUrl use the same values
			// within this call even if configure replaces the fields meanwhile.
			int pathSegments2 = pathSegments;
			String[] parameters2 = parameters;

			// Full depth with "*" parameters keeps everything, so the string is returned as given
			// without parsing it.
			if (pathSegments2 >= 999 && parameters2 != null && parameters2.length == 0) {
				return urlStr;
			}
			else {
				URI url = new URI(urlStr);
				return buildUrl(pathSegments2, parameters2, url);
			}
		}
		catch (Throwable t) {
			// Any failure, such as a URISyntaxException from an unparsable string, is logged and
			// yields null, so the call gets no name.
			LogFacade.log(LogCategory2.PROBES, 1, true, t);
			return null;
		}
	}

	@Override
	public String nameForUri(HookContext context, boolean callback, URI uri) {
		// Same flow as remoteHeaderValue, but the URI is already parsed, so the shortcut only
		// needs its toString.
		try {
			if (isFiltered(context, callback, uri)) {
				return null;
			}
			int pathSegments2 = pathSegments;
			String[] parameters2 = parameters;

			if (pathSegments2 >= 999 && parameters2 != null && parameters2.length == 0) {
				return uri.toString();
			}
			else {
				return buildUrl(pathSegments2, parameters2, uri);
			}
		}
		catch (Throwable t) {
			LogFacade.log(LogCategory2.PROBES, 1, true, t);
			return null;
		}
	}

	@Override
	public String nameForUrl(HookContext context, boolean callback, String str, URL url) {
		try {
			if (isFiltered(context, callback, str)) {
				return null;
			}
			int pathSegments2 = pathSegments;
			String[] parameters2 = parameters;

			if (pathSegments2 >= 999 && parameters2 != null && parameters2.length == 0) {
				return str;
			}
			else {
				// java.net.URL gives path and query as written, and getPort gives -1 when no port
				// is named, which buildUrl then leaves out.
				return buildUrl(pathSegments2, parameters2,
						url.getProtocol(), url.getHost(), url.getPort(), url.getPath(), url.getQuery());
			}
		}
		catch (Throwable t) {
			LogFacade.log(LogCategory2.PROBES, 1, true, t);
			return null;
		}
	}

	/**
	 * Reassemble URL keeping only the configured path segments and parameters.
	 */
	private String buildUrl(int pathSegments, String[] parameters, URI url) {
		// Raw path and query keep percent-escapes as they appear in the request rather than
		// decoding them.
		return buildUrl(pathSegments, parameters, url.getScheme(), url.getHost(), url.getPort(),
				url.getRawPath(), url.getRawQuery());
	}

	/**
	 * Rebuilds scheme, authority, masked path and filtered query; a null scheme or host leaves
	 * that part out.
	 */
	private String buildUrl(int pathSegments, String[] parameters,
			String scheme, String host, int port, String path, String query) {
		StringBuilder b = new StringBuilder();

		if (scheme != null) {
			b.append(scheme).append(':');
		}
		if (host != null) {
			b.append("//");
			// A colon in an unbracketed host marks an IPv6 literal, so brackets are added to keep
			// the port separator unambiguous: host "::1" with port 8080 gives "//[::1]:8080".
			boolean boxed = host.indexOf(':') >= 0 && !host.startsWith("[") && !host.endsWith("]");
			if (boxed) {
				b.append('[');
			}
			b.append(host);
			if (boxed) {
				b.append(']');
			}
			if (port != -1) {
				b.append(':').append(port);
			}
		}

		if (path != null) {
			NumericIdMasker.appendMaskedPath(b, path, 1, pathSegments, replaceIds, UrlSegmentsElement.ID_PLACEHOLDER,
					true);
		}

		// A null or empty query adds nothing, whatever the parameter list.
		if (parameters != null && query != null && !query.isEmpty()) {
			if (parameters.length == 0) {
				b.append('?').append(query);
			}
			else {
				boolean appendMark = true;
				// Entries keep the query's order, not the configured order: query "a=1&b=2&c=3"
				// with parameters {"c","a"} gives "?a=1&c=3". A name matches only when "=" follows
				// it, so "a" keeps neither "ab=1" nor a bare "a".
				for (String q : query.split("&")) {
					for (String name : parameters) {
						if (q.startsWith(name + "=")) {
							if (appendMark) {
								appendMark = false;
								b.append('?');
							}
							else {
								b.append('&');
							}
							b.append(q);
						}
					}
				}
			}
		}
		return b.toString();
	}

	/**
	 * @return true if the request was filtered
	 */
	private boolean isFiltered(HookContext context, boolean callback, Object url) {
		// In untracked payload mode, the first call stores in context.bodyConsumed whether the URL
		// fails the tracking pattern, and filters the request when the URL matches. A callback is
		// filtered when shouldContinueRemote left context.closed set. Otherwise only
		// payloadPattern applies: the URL must match it fully, and the result goes into
		// context.bodyConsumed.
		if (untrackedPayload) {
			if (callback) {
				if (context.closed) {
					return true;
				}
			}
			else {
				Pattern pattern = trackingPattern;
				if (pattern != null) {
					boolean result = !pattern.matcher(url.toString()).matches();
					context.bodyConsumed = result;
					if (!result) {
						return true;
					}
				}
			}
		}
		else {
			// never apply trackingPattern here
			Pattern pattern = payloadPattern;
			if (pattern != null) {
				boolean result = pattern.matcher(url.toString()).matches();
				context.bodyConsumed = result;
				if (!result) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True when BODY_CONSUMED timing is configured; before configure it follows
	 * HttpProbeConfig.DEFAULT_TIMING.
	 */
	@Override
	public boolean isDeferredCompletion() {
		return bodyConsumedTiming;
	}

	@Override
	public boolean isIncludeUrl() {
		return false;
	}

	/**
	 * Stamps the span's end through ThreadContext, then records it with requestAggregator, which
	 * sorts it by outcome; recorder is null unless setRecorder ran first.
	 */
	@Override
	protected void bindSpan(@Nullable AgentBridge b, RequestSpan req) {
		ThreadContext.stampEnd(req);
		recorder.recordPayload(b, req, requestAggregator);
	}

	/**
	 * The status code is ignored, and nothing is recorded on this path.
	 */
	@Override
	protected void finishSpanWith(RequestSpan request, int statusCode) {
		// ignore
	}

	/**
	 * Records through the current thread's context rather than recorder, using errorAggregator, so
	 * each span finished here counts only as an exception.
	 */
	@Override
	protected void finishSpan(RequestSpan request) {
		CallTreeRegistry.getInstance().getThreadContext().recordPayload(request, recording, errorAggregator);
	}

	@Override
	public RequestSpan startSpan(String name, String operation, String target, String transactionId) {
		RequestSpan span = new ConfiguredUrlRequest(contextImpl, name, operation, target, transactionId);
		// the span keeps the calling thread's transaction (the trackers fill it through the native
		// side's ThreadContext, which doesn't): an error or async payload recorded later on another
		// thread goes below it, under "Async payloads"
		CallTreeRegistry.getInstance().getThreadContext().fillFromDescriptor(null, span, 32768);
		return span;
	}

	@Override
	public RequestSpan startSpan(String operation, String target, String transactionId) {
		RequestSpan span = new ConfiguredRequest(contextImpl, operation, target, transactionId);
		CallTreeRegistry.getInstance().getThreadContext().fillFromDescriptor(null, span, 32768);
		return span;
	}

	/**
	 * Output follows the column order in addMetrics: 0 to 2 recorded completed, HTTP errors and
	 * exceptions, 3 to 5 the unrecorded ones, 6 the average time. Example: slots 9=3, 12=1, 15=800
	 * give targets 0=3, 3=1, 6=200.
	 */
	@Override
	public void aggregate(long[] sourceValues, long[] targetValues) {
		JdbcProbe.computeAverages(sourceValues, targetValues, 9, 12, 15, 0, 3, 6);
		targetValues[1] = sourceValues[10];
		targetValues[2] = sourceValues[11];
		targetValues[4] = sourceValues[13];
		targetValues[5] = sourceValues[14];
	}

	/**
	 * Seven value columns, in the same order as the target indices that aggregate fills; the
	 * unrecorded ones pass false as the last argument.
	 */
	@Override
	protected void addMetrics(ProbeDescriptor def) {
		// recorded requests
		def.addBooleanColumn("Recorded Requests", true);
		def.addColumn("Completed", Unit.PER_SECOND, 0, "rc", true);
		def.addColumn("HTTP errors", Unit.PER_SECOND, 0, "rh", true);
		def.addColumn("Exceptions", Unit.PER_SECOND, 0, "re", true);

		// unrecorded requests
		def.addBooleanColumn("Unrecorded Requests", true);
		def.addColumn("Unrecorded Completed", Unit.PER_SECOND, 0, "uc", false);
		def.addColumn("Unrecorded HTTP errors", Unit.PER_SECOND, 0, "uh", false);
		def.addColumn("Unrecorded Exceptions", Unit.PER_SECOND, 0, "ue", false);

		// average duration
		def.setCategory("Average Completed Request Duration");
		def.addColumn("Average Completed Request Duration", Unit.MICROSECONDS, 0, "at", true);
	}

	/**
	 * Builds a fresh list of nine entry factories on each call, from OkHttpInstrumentations,
	 * HttpClientInstrumentations and ClientPatches.
	 */
	@Override
	public Collection<? extends EntryFactory> getEntries() {
		return Arrays.asList(new EntryFactory[] {
				OkHttpInstrumentations.urlConnectionInstrumentation(),
				OkHttpInstrumentations.okStreamAllocationReleaseInstrumentation(),
				OkHttpInstrumentations.okInitInstrumentation(),
				HttpClientInstrumentations.doExecuteInstrumentation(),
				HttpClientInstrumentations.asyncMinimalStartInstrumentation(),
				HttpClientInstrumentations.fluentAsyncInstrumentation(),
				HttpClientInstrumentations.hc5FluentAsyncInstrumentation(), ClientPatches.submitPatch(),
				ClientPatches.completionStagePatch() });
	}

	/**
	 * Settings are replaced in turn, so an invalid regular expression makes Pattern.compile throw
	 * PatternSyntaxException and leaves the later settings at their old values. A blank REGEXP
	 * expression falls back to tracking everything.
	 */
	public void configure(HttpProbeConfig configBean) {
		if (configBean.getTrackingType() == HttpTrackingType.REGEXP
				&& !configBean.getTrackingExpression().trim().isEmpty()) {
			trackingPattern = Pattern.compile(configBean.getTrackingExpression());
		}
		else {
			// track all
			trackingPattern = null;
		}
		// One of three payload modes results: a REGEXP pattern, UNTRACKED with no pattern, or
		// neither, which filters nothing.
		if (configBean.getPayloadType() == HttpPayloadType.REGEXP
				&& !configBean.getPayloadExpression().trim().isEmpty()) {
			payloadPattern = Pattern.compile(configBean.getPayloadExpression());
			untrackedPayload = false;
		}
		else if (configBean.getPayloadType() == HttpPayloadType.UNTRACKED) {
			payloadPattern = null;
			untrackedPayload = true;
		}
		else {
			payloadPattern = null;
			untrackedPayload = false;
		}

		pathSegments = configBean.getPathSegments();
		// A blank value keeps no query and "*" keeps all of it. Anything else is a comma list, in
		// which blank names such as in "a,,b" are skipped.
		if (configBean.getParameters().trim().isEmpty()) {
			parameters = null;
		}
		else if (configBean.getParameters().trim().equals("*")) {
			parameters = new String[0];
		}
		else {
			List<String> names = new ArrayList<String>();
			for (String name : configBean.getParameters().trim().split(",")) {
				if (name != null && !name.trim().isEmpty()) {
					// Names are trimmed, so "a, b" stores "b", which matches query entries named b.
					names.add(name.trim());
				}
			}
			parameters = names.toArray(new String[0]);
		}
		
		bodyConsumedTiming = configBean.getHttpTiming() == HttpTiming.BODY_CONSUMED;
	}

	/**
	 * Holds the transaction and sampling flag given to setCurrent; until then getCurrent returns
	 * null and isRecording returns false.
	 */
	public static class ConfiguredRequest extends RequestSpan implements Recorder {
		public ConfiguredRequest(ProbeContext context, String name, String operation, String target) {
			super(context, name, operation, target);
		}

		private Transaction context;
		private boolean sampled;

		@Override
		public Transaction getCurrent() {
			return context;
		}

		@Override
		public boolean isRecording() {
			return sampled;
		}

		@Override
		public void setCurrent(Transaction newContext, boolean newSampled) {
			this.context = newContext;
			this.sampled = newSampled;
		}
	}

	/**
	 * The same holder as ConfiguredRequest, built on ApacheResponseState; the startSpan overload
	 * that takes a name creates it.
	 */
	public static class ConfiguredUrlRequest extends ApacheResponseState implements Recorder {
		public ConfiguredUrlRequest(ProbeContext pc, String name, String operation, String target, String txId) {
			super(pc, name, operation, target, txId);
		}

		private Transaction context;
		private boolean sampled;

		@Override
		public Transaction getCurrent() {
			return context;
		}

		@Override
		public boolean isRecording() {
			return sampled;
		}

		@Override
		public void setCurrent(Transaction newContext, boolean newSampled) {
			this.context = newContext;
			this.sampled = newSampled;
		}
	}
}
