/*
 * Keeps the agent's process-wide registry of per-thread metrics contexts, interned sample sources
 * and strings, and a shared tree of call paths that gives traces numeric ids. Each thread gets a
 * MetricsContext lazily through a thread local, which adds it to the threads list and, when
 * enabled, associates it through JvmtiCallee. takeSnapshot runs on GroupFiles, merges every
 * registered context's trees through two aggregating visitors, updates periodic sampling, hangs
 * async payloads under their own root, clears oversized caches and drops dead threads, folding
 * their counters into a shared array. The threads lock guards enabled and shutdown; the
 * sessionTree lock guards the call-site tree and its counter.
 */
package com.torrenex.agent;

import com.torrenex.agent.base.metrics.CompositeMetric;
import com.torrenex.agent.base.metrics.Metric;
import com.torrenex.agent.base.interception2.ProbeLogger.LogSink;
import com.torrenex.agent.base.util.log.LogCategory2;
import com.torrenex.agent.callee.JvmtiCallee;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.execution.GroupFiles;
import com.torrenex.agent.util.LogFacade;
import com.torrenex.agent.probe.AggregatingPayload;
import com.torrenex.agent.probe.Payload;
import com.torrenex.agent.probe.Recorder;
import com.torrenex.agent.result.EndUserTransactionStats;
import com.torrenex.agent.trace.MetricsContext;
import com.torrenex.agent.trace.StringPool;
import com.torrenex.agent.sampling.PeriodicSampler;
import com.torrenex.agent.sampling.SampleSource;
import com.torrenex.agent.sampling.tree.TransactionTreePolicyType;
import com.torrenex.agent.sampling.Transaction;
import com.torrenex.agent.sampling.AggregatingVisitor;
import com.torrenex.agent.sampling.TreeNode.NodeVisitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.concurrent.GuardedBy;

import org.jetbrains.annotations.Nullable;

public class CallTreeRegistry implements LogSink {

	/**
	 * Once more sample sources than this are interned, a snapshot clears the whole map rather than
	 * evicting single entries.
	 */
	private static final int maxTransactions = AgentConfig.getInt("maxTransactions", 50000);

	/**
	 * Once the string pool grows past this size, a snapshot clears it completely.
	 */
	private static final int maxStringPool = AgentConfig.getInt("maxStringPool", 20000);

	/**
	 * Caps how many PeriodicSampler instances may get a true decideSample in one updateSampling
	 * pass; once reached, decideSample is not called for the rest.
	 */
	private static final int maxNewSamplesPerMinute = AgentConfig.getInt("maxNewSamplesPerMinute", 50);
	
	/**
	 * When callSiteCounter is a nonzero multiple of this value, the next attachment with a
	 * nonempty trace empties sessionTree; the counter is not reset, so new nodes keep getting
	 * higher ids.
	 */
	private static final int callSiteReset = AgentConfig.getInt("callSiteReset", 50000);

	private static CallTreeRegistry instance = new CallTreeRegistry();

	/**
	 * Both flags are read and written only while holding the threads lock.
	 */
	private boolean enabled = false, shutdown = false;

	/** tree of known call sites, used to assign ids to traces. */
	private final Transaction sessionTree = new Transaction();
	/**
	 * Last id handed out; ids start at 1, so a node id of 0 means no id yet.
	 */
	private int callSiteCounter = 0;

	/**
	 * probe stats of dead threads, added when their entries get removed from
	 * the threads list
	 */
	@GuardedBy("deadThreadProbeStats")
	private final long[] deadThreadProbeStats = new long[16];

	public static CallTreeRegistry getInstance() {
		return instance;
	}

	/**
	 * all known threads. synchronize when modifying or using the list.
	 */
	@GuardedBy("threads")
	private final List<MetricsContext> threads = new ArrayList<MetricsContext>();

	/**
	 * Key and value are the same canonical instance, so a lookup with an equal source returns the
	 * registered copy.
	 */
	private final ConcurrentHashMap<SampleSource, SampleSource> transactionInfos = new ConcurrentHashMap<SampleSource, SampleSource>();

	private final ConcurrentHashMap<String, String> stringPool = new ConcurrentHashMap<String, String>();

	/**
	 * Ids for interned sample sources; the first one handed out is 1.
	 */
	private AtomicLong infoIdSequence = new AtomicLong();

	/** remember request id so we can skip repeated requests. */
	private volatile long lastRequestId = 0;

	/**
	 * Set in takeSnapshot's finally block, so it also moves forward when a snapshot fails.
	 */
	private volatile long lastSnapshotTime = System.nanoTime();

	private CallTreeRegistry() {
		super();
	}

	/**
	 * Returns 0 for a null tree; otherwise the id is assigned once by attaching the tree to
	 * sessionTree and copying that node's id, and later calls return the stored id without
	 * locking.
	 */
	public int ensureId(@Nullable Transaction tree, Transaction node) {
		if (tree == null) {
			return 0;
		}
		if (tree.getId() == 0) {
			synchronized (sessionTree) {
				Transaction result = attachToTree(tree, node);
				if (result != null) {
					tree.setId(result.getId());
				}
			}
		}
		return tree.getId();
	}

	@Nullable
	public Transaction attachToTree(@Nullable Transaction tree, Transaction node) {
		if (tree == null) {
			return null;
		}
		if (tree.getNode() == null) {
			synchronized (sessionTree) {
				Deque<Transaction> trace = tree.getTrace();
				// The trace size check means an empty trace never triggers the reset.
				if (trace.size() > 0 && callSiteCounter != 0 && (callSiteCounter % callSiteReset) == 0) {
					LogFacade.log(LogCategory2.COMMON, 0, true, (Object) ("resetting sessionTree after "+callSiteReset+" entries."));
					sessionTree.removeAllChildren();
				}
				Transaction destination = sessionTree;
				for (Transaction other : trace) {
					destination = destination.getOrCreateChild(node.keyFor(other.getInfo(), TransactionTreePolicyType.NORMAL.getTypeString()));
				}
				if (destination.getId() == 0) {
					// At Integer.MAX_VALUE - 1 the counter restarts, so the next id is 1 again and
					// ids can repeat.
					if (callSiteCounter == Integer.MAX_VALUE - 1) {
						callSiteCounter = 0;
					}
					destination.setId(++callSiteCounter);
				}
				tree.setNode(destination);
			}
		}
		return tree.getNode();
	}

	/**
	 * returns the registered instance equal to the given info, registering a
	 * copy with a fresh id if there is none yet
	 */
	public SampleSource internTransactionInfo(SampleSource source) {
		SampleSource old = transactionInfos.get(source);
		if (old == null) {
			// The id is taken from the sequence before the race is decided, so a thread whose copy
			// loses putIfAbsent leaves a gap in the ids and returns the winner instead.
			old = SampleSource.create(source.getName(), source.getType(), infoIdSequence.incrementAndGet());
			SampleSource previous = transactionInfos.putIfAbsent(old, old);

			if (previous != null) {
				old = previous;
			}
		}
		return old;
	}

	/**
	 * Returns a new list; iteration over the concurrent map is weakly consistent, so sources
	 * interned meanwhile may or may not appear.
	 */
	public Collection<SampleSource> findTransactions(TransactionFilter filter) {
		List<SampleSource> result = new ArrayList<SampleSource>();
		for (SampleSource info : transactionInfos.values()) {
			if (filter.matches(info)) {
				result.add(info);
			}
		}
		return result;
	}

	/**
	 * Only a switch from disabled to enabled collects the registered contexts; they are associated
	 * outside the lock, skipping threads that are null or no longer alive.
	 */
	public void setEnabled(final boolean enabled) {
		// threads to associate when switching from disabled to enabled.
		MetricsContext[] prevent = null;
		synchronized (threads) {
			if (!this.enabled && enabled) {
				prevent = threads.toArray(new MetricsContext[0]);
			}
			this.enabled = enabled;
		}
		if (prevent != null) {
			for (MetricsContext thread : prevent) {
				Thread t = thread.getThread();
				if (t != null && t.isAlive()) {
					JvmtiCallee.associateThread(t, false, thread);
				}
			}
		}
	}

	/**
	 * Afterwards createContext stops registering contexts and isEnabled returns false; the string
	 * pool and sessionTree are left as they are.
	 */
	public void shutdown() {
		synchronized (threads) {
			shutdown = true;
			threads.clear();
			transactionInfos.clear();
		}
	}

	public void collectThreads(final Collection<MetricsContext> result) {
		synchronized (threads) {
			result.addAll(threads);
		}
	}
	
	/**
	 * The array copy is taken under the lock so callers can iterate it without holding it.
	 */
	public MetricsContext[] getThreads() {
		synchronized (threads) {
			return threads.toArray(new MetricsContext[0]);
		}
	}

	/**
	 * Membership is by identity, since the caller builds the set from an IdentityHashMap; locks
	 * are taken in the order threads, then deadThreadProbeStats.
	 */
	private void removeDeadThreads(final Set<MetricsContext> deads) {
		synchronized (threads) {
			Iterator<MetricsContext> it = threads.iterator();
			while (it.hasNext()) {
				MetricsContext context = it.next();
				if (deads.contains(context)) {
					it.remove();
					synchronized (deadThreadProbeStats) {
						context.flushCounters(deadThreadProbeStats);
					}
				}
			}
		}
	}

	public long getLastSnapshotTime() {
		return lastSnapshotTime;
	}

	/**
	 * Runs the work through GroupFiles.execute and returns its result; any throwable is logged and
	 * yields an empty snapshot with fresh trees. The finally block records requestId either way,
	 * so onSnapshotRequest will not repeat the same id after a failure.
	 */
	public Snapshot takeSnapshot(final long requestId, final boolean allowResample) {
		try {
			return (Snapshot) GroupFiles.execute(new Callable<Object>() {

				@Override
				public Object call() throws Exception {
					final AggregatingVisitor main = new AggregatingVisitor(true), async = new AggregatingVisitor(false);
					final Map<String, EndUserTransactionStats> mainMetrics = new HashMap<String, EndUserTransactionStats>();
					final Map<Metric, Metric> asyncMetrics = new HashMap<Metric, Metric>();
					Set<MetricsContext> deads = Collections.newSetFromMap(new IdentityHashMap<MetricsContext, Boolean>());
					// Dead contexts are still exported once before being removed, so their last
					// data reaches this snapshot.
					for (MetricsContext context : getThreads()) {
						Thread thread = context.getThread();
						if (thread == null || !thread.isAlive()) {
							deads.add(context);
						}
						context.exportTrees(main, mainMetrics, async, asyncMetrics);
					}
					Transaction mainTree = main.getCurrent();
					// Sampling sees the main tree before async payloads are added to it.
					updateSampling(mainTree, allowResample);
					attachAsyncPayloads(asyncMetrics, mainTree);

					// Clearing drops every canonical instance, so later interning creates new
					// copies with new ids.
					if(transactionInfos.size() > maxTransactions) {
						transactionInfos.clear();
					}
					if (stringPool.size() > maxStringPool) {
						stringPool.clear();
					}
					removeDeadThreads(deads);
					return new Snapshot(mainMetrics, mainTree, async.getCurrent());
				}
			});
		} catch (Throwable t) {
			LogFacade.log(LogCategory2.COMMON, 0, true, t);
			return new Snapshot(Collections.<String, EndUserTransactionStats> emptyMap(), new Transaction(), new Transaction());
		} finally {
			lastRequestId = requestId;
			lastSnapshotTime = System.nanoTime();
		}
	}

	/**
	 * adds each payload we found to the mainTree
	 */
	private void attachAsyncPayloads(Map<Metric, Metric> metrics, Transaction mainTree) {
		if (!metrics.isEmpty()) {
			// The scratch payloads below are reused for every metric and repopulated before each
			// addPayload call.
			Transaction tmp = new Transaction();
			Payload payload = new Payload();
			AggregatingPayload cPayload = new AggregatingPayload();
			StringPool traceContext = StringPool.instance();
			// the node to hang the new subtree below
			Transaction asyncParent = mainTree.getOrCreateChild(tmp.keyFor(
					new SampleSource().setNameAndType(
							TransactionType.ASYNC_PAYLOAD_ROOT.getTransactionName(),
							TransactionType.ASYNC_PAYLOAD_ROOT.getId()),
							TransactionTreePolicyType.NORMAL.getTypeString()));
			for (Metric m : metrics.values()) {
				if (m instanceof Recorder) {
					Transaction t = ((Recorder) m).getCurrent();
					if (t == null) {
						continue;
					}
					Transaction parent = asyncParent;
					// The path under the async root mirrors the recorder's current trace, keyed
					// with each node's own policy type instead of NORMAL.
					for (Transaction node : t.getTrace()) {
						parent = parent.getOrCreateChild(tmp.keyFor(node.getInfo(), node
								.getPolicyTypeString()));
					}
					// The metric's wait time becomes its real time and wait time is zeroed,
					// changing the metric object itself, before it is added as a payload.
					m.setRealTime(m.getWaitTime());
					m.setWaitTime(0);
					addPayload(parent, m, null, payload, cPayload, traceContext);
				}
			}
		}
	}

	/**
	 * Composite metrics go in as an AggregatingPayload, and their children are added through the
	 * node payload that node.addPayload returns; other metrics go in as a plain Payload.
	 */
	private static void addPayload(Transaction node, Metric m, String name, Payload payload, AggregatingPayload cPayload,
			StringPool context) {
		if (m instanceof CompositeMetric) {
			cPayload.populateFrom(m, name);
			AggregatingPayload newComposite = (AggregatingPayload) node.addPayload(cPayload, context);
			newComposite.addFrom(m.getChildren(), payload, context);
		} else {
			payload.populateFrom(m, name);
			node.addPayload(payload, context);
		}
	}

	/**
	 * First records count and time for each tree node whose info is a PeriodicSampler, then
	 * computes the average for every interned PeriodicSampler; averages are computed even when
	 * sample is false.
	 */
	private void updateSampling(Transaction tree, final boolean sample) {
		tree.visit(new NodeVisitor<Transaction>() {

			@Override
			public boolean preVisit(Transaction node) {
				if (node.getInfo() instanceof PeriodicSampler) {
					// record counts and times
					((PeriodicSampler)node.getInfo()).recordDuration(node.getCount(), node.getTime());
				}
				return true;
			}

			@Override
			public void postVisit(Transaction node) {
			}
		});
		Random random = new Random();
		long now = System.nanoTime();
		// only sample max maxNewSamplesPerMinute per time
		int sampleCount = 0;
		for (SampleSource info: transactionInfos.values()) {
			if (info instanceof PeriodicSampler) {
				PeriodicSampler ps = (PeriodicSampler) info;
				ps.computeAverage();
				if(sample && sampleCount < maxNewSamplesPerMinute && ps.decideSample(now, random)) {
					sampleCount++;
				}
			}
		}
	}

	/**
	 * Returns the canonical instance for equal strings and passes null through; using the
	 * putIfAbsent result gives racing threads the same instance.
	 */
	public String internString(String name) {
		if (name == null) {
			return null;
		}
		String result = stringPool.get(name);
		if (result == null) {
			result = stringPool.putIfAbsent(name, name);
			if (result == null) {
				result = name;
			}
		}
		return result;
	}

	/**
	 * Dead-thread totals are copied and zeroed under their lock, then each registered context
	 * flushes its counters into the copy, not into the shared array.
	 */
	public long[] getAndResetStats() {
		long[] result;
		synchronized (deadThreadProbeStats) {
			result = Arrays.copyOf(deadThreadProbeStats, deadThreadProbeStats.length);
			Arrays.fill(deadThreadProbeStats, 0);
		}
		for (MetricsContext context : getThreads()) {
			context.flushCounters(result);
		}
		return result;
	}

	/**
	 * The context is created on the first get from each thread.
	 */
	private ThreadLocal<MetricsContext> threadContext = new ThreadLocal<MetricsContext>() {

		protected MetricsContext createContext() {
			Thread thread = Thread.currentThread();
			MetricsContext holder = new MetricsContext(thread);
			
			// synchronize threads
			boolean attach = false;
			// After shutdown a context is still created and returned, but it is neither registered
			// nor associated.
			synchronized (threads) {
				if (!shutdown) {
					threads.add(holder);
					attach = enabled;
				}
			}
			// associate if enabled
			if (attach) {
				JvmtiCallee.associateThread(thread, true, holder);
			}

			return holder;
		}

		@Override
		protected MetricsContext initialValue() {
			return createContext();
		}
	};

	public MetricsContext getThreadContext() {
		return threadContext.get();
	}

	/**
	 * A repeated request id is skipped, while -1 always triggers a snapshot; resampling is never
	 * allowed from here.
	 */
	public void onSnapshotRequest(long requestId) {
		if (requestId != lastRequestId || requestId == -1) {
			takeSnapshot(requestId, false);
		}
	}

	@Override
	public boolean isEnabled() {
		// The lock is needed because both flags are plain fields written under threads.
		synchronized (threads) {
			return enabled && !shutdown;
		}
	}

	@Override
	public void log(LogCategory2 category, int severity, String message) {
		LogFacade.log(category, severity, false, (Object) message);
	}

	@Override
	public void logError(Throwable t) {
		LogFacade.log(LogCategory2.PROBES, 2, true, t);
	}

	public String getCurrentPath() {
		return getThreadContext().getPath();
	}

	public void recordTime(String timerName, long millis) {
		// Milliseconds become nanoseconds: 5 ms is passed as 5,000,000.
		getThreadContext().addTimer(timerName, millis * 1000 * 1000);
	}

	/**
	 * Predicate that findTransactions applies to each interned sample source.
	 */
	public static interface TransactionFilter {

		public boolean matches(SampleSource transactionInfo);
	}
	
	/**
	 * Result of takeSnapshot; after a failure the map is empty and both trees are fresh.
	 */
	public static class Snapshot {
		
		private Map<String, EndUserTransactionStats> infos;
		
		Transaction tree;
		
		Transaction asyncTree;

		public Snapshot(Map<String, EndUserTransactionStats> infos, Transaction tree, Transaction asyncTree) {
			super();
			this.infos = infos;
			this.tree = tree;
			this.asyncTree = asyncTree;
		}

		public Map<String, EndUserTransactionStats> getInfos() {
			return infos;
		}

		public Transaction getTree() {
			return tree;
		}

		public Transaction getAsyncTree() {
			return asyncTree;
		}
	}
}
