/*
 * Keeps the agent's shared recording state in static fields and turns it into the byte streams and
 * files that leave the process. Metrics recorded on a thread are merged in that thread's own map
 * and collected into per-id rings in buffersById. Keys are resolved to Descriptor objects through
 * descriptorsByName, which refreshDescriptors and resetState replace wholesale. Name-to-id lookups
 * go through per-kind caches that invalidateIds prunes. The serializers write boolean-prefixed
 * records ended by a false. The optional snapshot file must be used in the order openStream, then
 * flushStream, then closeStream, and a daemon sampler thread refreshes probe values between
 * onSample calls.
 */
package com.torrenex.agent.base.flags;

import com.torrenex.agent.base.AgentBootstrap;
import com.torrenex.agent.base.CallAgent;
import com.torrenex.agent.base.NativeLoader;
import com.torrenex.agent.base.ScriptSplitHooks;
import com.torrenex.agent.base.ThreadContext;
import com.torrenex.agent.base.apachehttp.HttpClientTimingProbe;
import com.torrenex.agent.base.cassandra.UnclosedConnectionTracker;
import com.torrenex.agent.base.calltree.CallRing;
import com.torrenex.agent.base.calltree.DescriptorEntry;
import com.torrenex.agent.base.calltree.ProbeDescriptor;
import com.torrenex.agent.base.calltree.TrackingInfo;
import com.torrenex.agent.base.calltree.ValueSnapshot;
import com.torrenex.agent.base.complexity.ComplexityMethodData;
import com.torrenex.agent.base.complexity.ComplexityRecorder;
import com.torrenex.agent.base.complexity.ComplexityStore;
import com.torrenex.agent.base.config.ConfigKeys;
import com.torrenex.agent.base.interception.MetaData;
import com.torrenex.agent.base.interception2.DataRecorder;
import com.torrenex.agent.base.interception2.PersistentRecorder;
import com.torrenex.agent.base.interception2.ProbeContext;
import com.torrenex.agent.base.interception2.ProbeLogger;
import com.torrenex.agent.base.intercept.ScriptProbes;
import com.torrenex.agent.base.interceptor.ExecutorInterceptor;
import com.torrenex.agent.base.mbean.MBeanRegistry;
import com.torrenex.agent.base.metrics.Metric;
import com.torrenex.agent.base.payload.ClassFilterCache;
import com.torrenex.agent.base.probes.CustomProbe;
import com.torrenex.agent.base.stream.PointerDataInputStream;
import com.torrenex.agent.base.support.ClassDefiner;
import com.torrenex.agent.base.support.InstrumentationException;
import com.torrenex.agent.base.support.InstrumentationState;
import com.torrenex.agent.base.trigger.TriggerRegistry;
import com.torrenex.agent.base.trigger.xml.ConfigNode;
import com.torrenex.agent.base.util.AgentFlags;
import com.torrenex.agent.base.util.collections.primitive.Cache;
import com.torrenex.agent.base.util.collections.primitive.CounterStack;
import com.torrenex.agent.base.util.collections.primitive.HashIdMap;
import com.torrenex.agent.base.util.collections.longs.LongIterator;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.concurrent.GuardedBy;

public class ErrorReporter {
	public static final int DEFAULT_EVENT_CAP = 8192;
	public static final int DEFAULT_PAYLOAD_CAP = 50;
	public static final boolean ANNOTATE_DEFAULT = false;

	/**
	 * True only when the JVM reports a 32-bit data model; the property is read once when the class
	 * loads.
	 */
	public static final boolean IS_32_BIT = "32".equals(System.getProperty("sun.arch.data.model"));

	private static final int MODE_DEFAULT = 0, MODE_TIMED = 1, MODE_ALT = 2, MODE_THREAD = 3, MODE_LOCAL = 4;
	private static final int NO_ID = -1;

	/**
	 * Rings of recorded metrics keyed by a metric's hit count, filled by recordMetric, re-keyed by
	 * remapId and emptied by clearAll.
	 */
	private static final ConcurrentHashMap<Integer, CallRing> buffersById = new ConcurrentHashMap<Integer, CallRing>();
	/**
	 * Volatile because refreshDescriptors and resetState swap in a whole new map rather than
	 * editing the live one, so readers always see one complete map.
	 */
	private static volatile ConcurrentHashMap<String, Descriptor> descriptorsByName = new ConcurrentHashMap<String, Descriptor>();
	/**
	 * Non-null only while refreshDescriptors is building its copy, so that recordMetric can add
	 * nodes recorded during the rebuild into the copy.
	 */
	public static volatile ConcurrentHashMap<String, Descriptor> pendingDescriptors;
	private static final Object descriptorLock = new Object();
	/**
	 * Next index handed out by descriptorFor; read and bumped only under descriptorLock, and set
	 * back to 1 by resetState.
	 */
	private static int nextDescriptorId = 1;

	/**
	 * The single ProbeState returned by getSession; its dataBuffer monitor serialises sampling,
	 * resetting and snapshot writing.
	 */
	private static final ProbeState session = new ProbeState(buffersById, false);
	private static final Object snapshotLock = new Object();

	public static long lastResetTime;

	// interned IDs cached so they can be invalidated together
	private static final ConcurrentHashMap<String, Long> probeIdCache = new ConcurrentHashMap<String, Long>();
	private static final ConcurrentHashMap<String, Long> flaggedIdCache = new ConcurrentHashMap<String, Long>();
	private static final ConcurrentHashMap<String, Long> unflaggedIdCache = new ConcurrentHashMap<String, Long>();
	private static final ConcurrentHashMap<String, Long> sessionIdCache = new ConcurrentHashMap<String, Long>();
	private static final ConcurrentHashMap<String, Long> nameIdCache = new ConcurrentHashMap<String, Long>();
	private static final ConcurrentHashMap<String, Long> localIdCache = new ConcurrentHashMap<String, Long>();

	/**
	 * Per-thread scratch Metric used by beginScope, joinMetric and mergeMetric, so no Metric is
	 * allocated on each scope.
	 */
	public static ThreadLocal<Metric> threadScratch = new ThreadLocal<Metric>() {
		protected Metric createScratch() {
			return new Metric();
		}

		@Override
		protected Metric initialValue() {
			return createScratch();
		}
	};

	/**
	 * Holds every thread's merge map weakly, so clearAll can empty the maps of live threads
	 * without keeping the maps of finished threads reachable; guarded by its own monitor.
	 */
	private static final LinkedList<WeakReference<ConcurrentHashMap<Metric, Metric>>> weakThreadMaps = new LinkedList<WeakReference<ConcurrentHashMap<Metric, Metric>>>();

	/**
	 * Each thread's map of merged metrics, where an equal metric recorded again is added into the
	 * one already stored; the map is registered in weakThreadMaps when first created.
	 */
	private static ThreadLocal<ConcurrentHashMap<Metric, Metric>> threadMaps = new ThreadLocal<ConcurrentHashMap<Metric, Metric>>() {
		protected ConcurrentHashMap<Metric, Metric> createMap() {
			ConcurrentHashMap<Metric, Metric> map;
			synchronized (weakThreadMaps) {
				map = new ConcurrentHashMap<Metric, Metric>();
				weakThreadMaps.add(new WeakReference<ConcurrentHashMap<Metric, Metric>>(map));
			}
			return map;
		}

		@Override
		protected ConcurrentHashMap<Metric, Metric> initialValue() {
			return createMap();
		}
	};

	/**
	 * Base time of the current sampling period in System.nanoTime units, or -1 when no base has
	 * been set; the sampler sleeps 100 ms instead of 1000 ms once it is set.
	 */
	public static volatile long lastSampleNanos = -1;
	/**
	 * The resetTime argument that lastSampleNanos was last based on, so onSample can tell when a
	 * new reset requires a new base.
	 */
	private static long lastSampleBase = -1;

	private static int perThreadEventCap = DEFAULT_EVENT_CAP;
	public static int payloadCap = DEFAULT_PAYLOAD_CAP;

	/**
	 * Created when the class loads but started only by configure, and only when ProbeLogger is
	 * enabled.
	 */
	private static SamplerThread sampler = new SamplerThread();

	/**
	 * Open snapshot file between openStream and closeStream; null otherwise, and null again after
	 * any write error.
	 */
	private static DataOutputStream snapshotStream;
	/**
	 * Descriptors met while openStream wrote its first snapshot, keyed by index; flushStream
	 * writes the ones that are no longer in descriptorsByName.
	 */
	private static Cache<Descriptor> streamDescriptors;

	private static native int b(byte[] data, long offset);

	public static native int a(long ptr, boolean disableStacks, boolean disableRetransform,
			boolean useReflectionFactory, boolean loadDynamic, boolean forceEnable);

	public static native void a(long[] nodes, int type, boolean flag, long payload, boolean includeNested,
			boolean includeSelf);

	public static native int a(long[] nodes, boolean asc, int type, long arr);

	public static native void a(long node, int ctor, long payload, boolean storePayload,
			boolean cacheable);

	public static native void a(long node, long ptr);

	public static native void a(long node, int type, long len, long[] arr);

	public static native void a(long node, long len, long[] arr);

	private static native long a(int type, String value, int kind, int filter);

	public static native int a(String className, String methodName, String lineNumberTable);

	public static native void a(long node, short idx, long p1, long p2);

	public static native Class a(ClassLoader loader, String name);

	// The natives above under the names the thread contexts call them by

	public static int createMarker(long threadId, boolean first, boolean second, boolean third, boolean fourth, boolean fifth) {
		return a(threadId, first, second, third, fourth, fifth);
	}

	public static void fillStats(long[] stats, int level, boolean relative, long threadId, boolean now, boolean footer) {
		a(stats, level, relative, threadId, now, footer);
	}

	public static int captureFrame(long[] stats, boolean ensureMap, int reference, long threadId) {
		return a(stats, ensureMap, reference, threadId);
	}

	public static void recordLevel(long ref, int level, long threadId, boolean enter, boolean alt) {
		a(ref, level, threadId, enter, alt);
	}

	public static void fillLevel(long ref, int level, long threadId, long[] stats) {
		a(ref, level, threadId, stats);
	}

	public static void fillTiming(long ref, long threadId, long[] stats) {
		a(ref, threadId, stats);
	}

	public static void release(long ref, long threadId) {
		a(ref, threadId);
	}

	/**
	 * Records a timed event of the probe (or of the line slot when probe is 0) for the trace.
	 */
	public static void recordEvent(long probe, short slot, long duration, long traceId) {
		a(probe, slot, duration, traceId);
	}

	/**
	 * Writes the value into the buffer in the agent's variable-length form and returns its length.
	 */
	public static int encodeLong(byte[] buffer, long value) {
		return b(buffer, value);
	}

	/**
	 * The agent's id of an instrumented method, negative if it has none.
	 */
	public static int lookupMethodId(String className, String methodName, String signature) {
		return a(className, methodName, signature);
	}

	/**
	 * Defines or finds the class in the loader through the agent, null if it can't.
	 */
	public static Class loadClassFrom(ClassLoader loader, String name) {
		return a(loader, name);
	}

	// Name-to-id lookups, each backed by its own cache; kind 0..4 is passed on to the native interning

	public static long idForName(String name) {
		return lookupId(0, name, nameIdCache, 0, 1000);
	}

	public static long idForNameCapped(String name, int filter) {
		return lookupId(0, name, probeIdCache, 0, filter);
	}

	public static long idForProbe(int type, String value, int filter) {
		return lookupId(type, value, probeIdCache, 0, filter);
	}

	public static long sessionIdFor(String name) {
		return lookupId(0, name, sessionIdCache, 3, 0);
	}

	public static long localIdFor(String name) {
		return lookupId(0, name, localIdCache, 4, 0);
	}

	public static long idForFlag(String name, boolean selected) {
		int kind;
		ConcurrentHashMap<String, Long> cache;
		if (selected) {
			kind = 1;
			cache = flaggedIdCache;
		} else {
			kind = 2;
			cache = unflaggedIdCache;
		}
		return lookupId(0, name, cache, kind, 0);
	}

	/**
	 * Returns the cached id for the value, interning it on a miss; a null value is cached under
	 * "<null>". On a miss with ScriptSplitHooks disabled it returns 0 and caches nothing, so a
	 * later call tries again. When two threads miss at once, putIfAbsent keeps the first id stored
	 * and both callers return that same id.
	 */
	private static long lookupId(int type, String value, ConcurrentHashMap<String, Long> cache, int kind, int filter) {
		String key = value;
		if (key == null) {
			key = "<null>";
		}

		Long existing = cache.get(key);
		if (existing == null) {
			if (!ScriptSplitHooks.enabled) {
				return 0;
			}
			long interned = a(type, key, kind, filter);
			existing = Long.valueOf(interned);
			Long raced = cache.putIfAbsent(key, existing);
			if (raced != null) {
				existing = raced;
			}
		}
		return existing.longValue();
	}

	/**
	 * Drops the cached ids equal to each non-zero argument from the cache that argument belongs
	 * to; the session and local caches are left untouched.
	 */
	static void invalidateIds(long changedPipeline, long changedAgent, long sidePipeline, long textMatch,
			long textSuffix) {
		removeIdFrom(changedPipeline, flaggedIdCache);
		removeIdFrom(changedAgent, unflaggedIdCache);
		removeIdFrom(textSuffix, nameIdCache);

		// The probe cache is shared by idForNameCapped, idForProbe and idForCommand, so it is
		// scanned only when one of its two ids is non-zero.
		if (sidePipeline != 0 || textMatch != 0) {
			Iterator<Map.Entry<String, Long>> entries = probeIdCache.entrySet().iterator();
			while (entries.hasNext()) {
				Map.Entry<String, Long> e = entries.next();
				if (e.getValue().longValue() == sidePipeline || e.getValue().longValue() == textMatch) {
					entries.remove();
				}
			}
		}
	}

	/**
	 * Removes every entry holding the id, since several names may map to one id; an id of 0
	 * removes nothing.
	 */
	private static void removeIdFrom(long id, ConcurrentHashMap<String, Long> cache) {
		if (id == 0L) {
			return;
		}
		Iterator<Map.Entry<String, Long>> it = cache.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Long> e = it.next();
			if (e.getValue().longValue() == id) {
				it.remove();
			}
		}
	}

	public static int dispatchBytes(byte[] message, long context) {
		return b(message, context);
	}

	public static int getPerThreadEventCap() {
		return perThreadEventCap;
	}

	/**
	 * Applies the new per-thread event cap to every active recorder's sampling interval; the
	 * payload cap affects only rings created after this call.
	 */
	private static void setCaps(int eventCap, int payloadLimit) {
		payloadCap = payloadLimit;
		perThreadEventCap = eventCap;

		ProbeContext[] probes = ErrorReporter.getSession().activeProbes;
		for (int i = 0; i < probes.length; i++) {
			probes[i].getDataRecorder().setSamplingInterval(eventCap);
		}
	}

	/**
	 * Rebuilds the name-to-descriptor map from the key objects of every metric still held in a
	 * ring, so descriptors whose metrics are gone are dropped. Any failure leaves
	 * descriptorsByName as it was.
	 */
	public static void refreshDescriptors() {
		synchronized (snapshotLock) {
			try {
				ConcurrentHashMap<String, Descriptor> copy = new ConcurrentHashMap<String, Descriptor>();
				// Published before the scan so that recordMetric, running on other threads, puts
				// its nodes into the copy as well.
				pendingDescriptors = copy;

				for (CallRing buf : buffersById.values()) {
					if (buf == null) {
						continue;
					}
					Metric[] slots = buf.nodes;
					if (slots == null) {
						continue;
					}
					for (Metric metric : slots) {
						if (metric != null && metric.getKeyObject() != null && metric.getKeyObject().toString() != null) {
							// The cast assumes every key object found here is a Descriptor. A
							// ClassCastException ends in the catch and aborts the refresh.
							copy.put(metric.getKeyObject().toString(), (Descriptor) metric.getKeyObject());
						}
					}
				}

				// Recorders are given the new labels before the live map is swapped, so they see
				// the same names that descriptorFor is about to serve.
				ProbeContext[] probes = ErrorReporter.getSession().activeProbes;
				for (int i = 0; i < probes.length; i++) {
					probes[i].getDataRecorder().setLabels(copy);
				}

				// The swap comes before pendingDescriptors is cleared, so nodes recorded in
				// between are either already in the copy or are resolved against it.
				descriptorsByName = copy;
				pendingDescriptors = null;

				probes = ErrorReporter.getSession().activeProbes;
				for (int i = 0; i < probes.length; i++) {
					probes[i].getDataRecorder().clearLabels();
				}
			} catch (Throwable t) {
				// Clearing the pending map stops recordMetric from writing into a copy that will
				// never be published.
				pendingDescriptors = null;
			}
		}
	}

	/**
	 * Maps a key to a single Descriptor per string form: a Descriptor passes through unchanged,
	 * and null or a null toString both become "<null>". The lock-free read serves known names, and
	 * the second read under descriptorLock ensures two threads racing on a new name get the same
	 * Descriptor.
	 */
	public static Descriptor descriptorFor(Object key) {
		if (key instanceof Descriptor) {
			return (Descriptor) key;
		}
		String name;
		if (key == null) {
			name = "<null>";
		} else {
			name = key.toString();
			if (name == null) {
				name = "<null>";
			}
		}

		Descriptor found = descriptorsByName.get(name);
		if (found != null) {
			return found;
		}

		synchronized (descriptorLock) {
			found = descriptorsByName.get(name);
			if (found != null) {
				return found;
			}
			// Indexes start at 1 and grow by one per new name, for example "a" then "b" get 1 and
			// 2 after a reset.
			int idx = nextDescriptorId++;
			found = new Descriptor(idx, name);
			descriptorsByName.put(name, found);
			return found;
		}
	}

	public static Metric detachMetric(ProbeContext ctx, Metric metric) {
		ctx.getRecorder().removeEvent(metric);
		return metric;
	}

	public static Metric finishMetric(ProbeContext ctx, Metric metric) {
		ctx.getRecorder().finishEvent(metric);
		return metric;
	}

	public static Metric updateMetric(ProbeContext ctx, Metric metric) {
		ctx.getRecorder().updateEvent(metric);
		return metric;
	}

	/**
	 * Clears, across all rings, every metric whose kind equals the argument; the metrics stay in
	 * their rings.
	 */
	public static void resetEventsFor(int hitCount) {
		for (CallRing buf : buffersById.values()) {
			if (buf == null) {
				continue;
			}
			Metric[] slots = buf.nodes;
			if (slots == null) {
				continue;
			}
			for (Metric metric : slots) {
				if (metric != null && metric.getKind() == hitCount) {
					metric.clearAll();
				}
			}
		}
	}

	/**
	 * Merges an event into the calling thread's map or, when it is new there, stores a clone in
	 * the thread map and in the ring for its hit count. Events with hit count 0 are ignored, and
	 * every failure is swallowed so recording never throws into instrumented code.
	 */
	public static void recordMetric(Metric event) {
		if (event.getHitCount() == 0) {
			return;
		}
		try {
			ConcurrentHashMap<String, Descriptor> copy = pendingDescriptors;
			if (copy != null) {
				event.collectNodes(copy);
			}

			ConcurrentHashMap<Metric, Metric> map = threadMaps.get();

			// Lookup relies on Metric equality, so an event equal to one already stored is added
			// into that entry and does not reach a ring again.
			Metric merged = map.get(event);
			if (merged != null) {
				merged.add(event);
				return;
			}

			// A clone is stored because the caller's event object, such as the thread scratch, is
			// reused.
			Metric clone = (Metric) event.clone();
			map.put(clone, clone);

			Integer hitCount = Integer.valueOf(clone.getHitCount());
			CallRing buf = buffersById.get(hitCount);
			// A ring created here is built from the clone, so putIfAbsent returns null and no push
			// follows; push runs only when a ring already existed or another thread created one
			// first.
			if (buf == null) {
				buf = buffersById.putIfAbsent(hitCount, new CallRing(clone, payloadCap, map));
			}
			if (buf != null) {
				buf.push(clone, map);
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * Finishes the thread's scratch metric and wraps it in a ValueSnapshot.
	 */
	public static ValueSnapshot beginScope(ProbeContext ctx) {
		Metric scratch = threadScratch.get();
		finishMetric(ctx, scratch);
		return new ValueSnapshot(scratch);
	}

	/**
	 * Removes the thread's scratch metric from the recorder and copies only its timestamp into the
	 * target; a null target leaves the scratch untouched.
	 */
	public static void joinMetric(ProbeContext ctx, Metric target) {
		if (target == null) {
			return;
		}
		Metric scratch = threadScratch.get();
		detachMetric(ctx, scratch);
		target.setTimestampFrom(scratch);
	}

	/**
	 * Like joinMetric, but copies the scratch metric's contents into the target and returns it;
	 * null is returned as given.
	 */
	public static Metric mergeMetric(ProbeContext ctx, Metric target) {
		if (target == null) {
			return target;
		}
		Metric scratch = threadScratch.get();
		detachMetric(ctx, scratch);
		target.copyFrom(scratch);
		return target;
	}

	/**
	 * Empties every live thread's merge map, prunes entries whose map has been collected, drops
	 * all rings and records the reset time.
	 */
	public static void clearAll() {
		synchronized (weakThreadMaps) {
			Iterator<WeakReference<ConcurrentHashMap<Metric, Metric>>> it = weakThreadMaps.iterator();
			while (it.hasNext()) {
				Map<Metric, Metric> map = it.next().get();
				if (map == null) {
					it.remove();
				} else {
					map.clear();
				}
			}
		}
		buffersById.clear();
		lastResetTime = AgentBootstrap.getResetTime();
		ExecutorInterceptor.clearTracking();
	}

	/**
	 * Full reset in a fixed order: caches are marked dirty, recorded metrics are cleared,
	 * recorders and sample state are reset under the dataBuffer monitor, and the descriptor
	 * registry restarts at index 1.
	 */
	static void resetState(ThreadContext[] threads) {
		ClassFilterCache.clear();
		MBeanRegistry.markChanged();
		FlagMapping.markDirty();
		clearAll();

		getSession().collector.clear();

		// Holding the dataBuffer monitor keeps onSample and the snapshot writers from seeing
		// half-reset recorders.
		synchronized (getSession().dataBuffer) {
			if (AgentBootstrap.isProfilingAllowed()) {
				TriggerRegistry.tracker.fireJvmStop();
				ProbeRegistry.reset();
			} else {
				TriggerRegistry.tracker.stopAll();
				ScriptProbes.DEFAULT_CHAIN.save();
			}

			getSession().dataBuffer.clear();
			ProbeContext[] probes = getSession().activeProbes;
			for (int i = 0; i < probes.length; i++) {
				probes[i].getDataRecorder().reset();
			}
			// With the base back at -1, the next onSample sets a fresh base, and the sampler
			// switches to its slow, expunging cycle until then.
			lastSampleNanos = -1;

			ProbeConfigRegistry.INSTANCE.reset();

			if (threads != null) {
				ThreadContext[] threadList = threads;
				for (ThreadContext t : threadList) {
					t.clearPending();
				}
			}
		}

		// Replaced under descriptorLock so descriptorFor cannot hand out an index from the old
		// counter into the new map.
		synchronized (descriptorLock) {
			descriptorsByName = new ConcurrentHashMap<String, Descriptor>();
			nextDescriptorId = 1;
		}
	}

	public static ProbeState getSession() {
		return session;
	}

	/**
	 * Moves recorded data from each old id to the new id at the same array position. Recorders of
	 * suspended probes are always remapped, but the rings are re-keyed only if one of those
	 * recorders is in detailed mode.
	 */
	static void remapIds(int[] oldIds, int[] newIds, boolean migrate) {
		boolean detailed = false;

		// Probes for which isSuspended is false are skipped.
		for (ProbeContext ctx : getSession().activeProbes) {
			if (!ctx.isSuspended()) {
				continue;
			}
			DataRecorder recorder = ctx.getDataRecorder();
			recorder.remapNodeIds(oldIds, newIds, migrate);
			detailed |= recorder.isDetailedMode();
		}

		if (detailed) {
			// Only the calling thread's merge map has its entries removed; other threads' maps
			// keep theirs.
			Map<Metric, Metric> map = threadMaps.get();
			for (int i = 0; i < oldIds.length; i++) {
				remapId(oldIds[i], newIds[i], migrate, map);
			}
		}
	}

	/**
	 * Takes the ring stored under the old id out of buffersById; when none exists there is nothing
	 * to move. For example, old 7 and new 9 without migrate puts the same ring under key 9 with
	 * each metric's hit count set to 9.
	 */
	private static void remapId(int oldHitCount, int newHitCount, boolean migrate, Map<Metric, Metric> map) {
		CallRing buf = buffersById.remove(Integer.valueOf(oldHitCount));
		if (buf == null) {
			return;
		}

		// Migration re-records each metric, so it merges into metrics already held under the new
		// id and does not replace them.
		if (migrate) {
			Metric[] slots = buf.nodes;
			if (slots == null) {
				return;
			}
			for (int j = 0; j < slots.length && j < buf.capacity; j++) {
				Metric metric = slots[j];
				if (metric == null) {
					continue;
				}
				// The map entry is removed before the hit count changes so that recordMetric
				// stores the metric again and does not merge it into itself.
				map.remove(metric);
				metric.setHitCount(newHitCount);
				recordMetric(metric);
			}
			CallRing target;
			// Slots at or beyond the ring's capacity go to the new id's ring as earlier calls, and
			// only when such a ring exists; registerHook can create one in advance.
			for (int j = buf.capacity; j < slots.length; j++) {
				Metric metric = slots[j];
				if (metric == null) {
					continue;
				}
				map.remove(metric);
				metric.setHitCount(newHitCount);
				target = buffersById.get(newHitCount);
				if (target != null) {
					target.addToEarlierCalls(metric);
				}
			}
		} else {
			// Without migration the whole ring is relabelled and moved, replacing any ring already
			// stored under the new id.
			Metric[] slots = buf.nodes;
			if (slots != null) {
				for (Metric metric : slots) {
					if (metric == null) {
						continue;
					}
					map.remove(metric);
					metric.setHitCount(newHitCount);
				}
			}
			buffersById.put(Integer.valueOf(newHitCount), buf);
		}
	}

	/**
	 * Returns the probe list as bytes, or null on failure; unless basicOnly is set, a leading
	 * boolean carries the state's dirty flag, and a null state writes false there and no probes.
	 */
	public static byte[] serializeState(ProbeState ctx, boolean basicOnly) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			if (!basicOnly) {
				out.writeBoolean(ctx != null && ctx.dirty);
			}
			writeProbeDescriptors(ctx == null ? null : ctx.activeProbes, out);
			return bytes.toByteArray();
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}

	/**
	 * Writes one record per active probe: true, its name, its hook id, then a presence flag
	 * followed by the metadata when present. A final false ends the list, so a null array produces
	 * a single false.
	 */
	public static void writeProbeDescriptors(ProbeContext[] probes, DataOutputStream out) throws IOException {
		if (probes != null) {
			for (ProbeContext c : probes) {
				if (c.isInactive()) {
					continue;
				}
				out.writeBoolean(true);
				out.writeUTF(c.getName());
				out.writeInt(c.getHookId());
				ProbeDescriptor meta = c.getMetaData();
				if (meta == null) {
					out.writeBoolean(false);
				} else {
					out.writeBoolean(true);
					meta.writeTo(out);
				}
			}
		}
		out.writeBoolean(false);
	}

	/**
	 * Replaces the state's probes with those decoded from data; a read failure keeps the probes
	 * decoded so far, because setProbes runs after the catch.
	 */
	static void loadProbes(ProbeState ctx, byte[] data, int version) {
		List<ProbeContext> collected = new ArrayList<ProbeContext>();
		try {
			DataInput in = new DataInputStream(new ByteArrayInputStream(data));
			// Data older than version 30 has no record flags: three fixed probes with hook ids -1,
			// -2 and -3, then a count and that many hook-id and name pairs, each named "probe"
			// followed by its hook id.
			if (version < 30) {
				collected.add(new ProbeContext("builtin.JdbcProbe", PersistentRecorder.class, new DescriptorEntry(
						MetaData.create("JDBC").setVisible(true), null), -1));
				collected.add(new ProbeContext("builtin.JmsProbe", PersistentRecorder.class, new DescriptorEntry(
						MetaData.create("JMS").setVisible(true), null), -2));
				collected.add(new ProbeContext("builtin.JndiProbe", PersistentRecorder.class, new DescriptorEntry(
						MetaData.create("JNDI").setVisible(true), null), -3));
				int count = in.readInt();
				for (int i = 0; i < count; i++) {
					int hookId = in.readInt();
					String name = in.readUTF();
					collected.add(new ProbeContext("probe" + hookId, PersistentRecorder.class, new DescriptorEntry(
							MetaData.create(name).setVisible(true), null), hookId));
				}
			} else {
				// From version 30 on, the format read here matches writeProbeDescriptors, with
				// each name passed through BaseConfig.mapProbeName before use.
				while (in.readBoolean()) {
					String name = in.readUTF();
					String mapped = BaseConfig.mapProbeName(name);
					int hookId = in.readInt();
					ProbeDescriptor meta = null;
					if (in.readBoolean()) {
						meta = new ProbeDescriptor();
						meta.readFrom(in, mapped, version);
					}
					UnclosedConnectionTracker state = null;
					// Only the mapped JDBC probe gets a connection tracker; other probes get null
					// state.
					if (mapped.equals("builtin.JdbcProbe")) {
						state = new UnclosedConnectionTracker();
					}
					collected.add(new ProbeContext(mapped, PersistentRecorder.class, new DescriptorEntry(meta, state), hookId));
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		ctx.setProbes(collected);
	}

	/**
	 * Marks every registered descriptor as not hidden so that writeDescriptorList and saveNodes
	 * write all of them again.
	 */
	public static void bumpEnabledStates() {
		try {
			for (Descriptor d : descriptorsByName.values()) {
				d.setHidden(false);
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * Decodes the payload for the command character and applies it; an unknown command is reported
	 * on stderr, and any decode failure is printed and ignored.
	 */
	static void applyCommand(int command, byte[] payload) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
			switch (command) {
			case 'W': {
				String name = in.readUTF();
				boolean suspended = in.readBoolean();
				boolean enable = in.readBoolean();
				// A count of zero or less reads no flags and passes a null pattern.
				short count = in.readShort();
				boolean[] pattern = null;
				if (count > 0) {
					pattern = new boolean[count];
					for (int i = 0; i < count; i++) {
						pattern[i] = in.readBoolean();
					}
				}
				AgentBootstrap.setProbeRecording(name, suspended, enable, pattern, false);
				break;
			}
			case 'Z': {
				String name = in.readUTF();
				boolean suspended = in.readBoolean();
				TrackingInfo info = new TrackingInfo();
				info.read(in, Integer.MAX_VALUE);
				AgentBootstrap.setProbeTracking(name, info, suspended, false);
				break;
			}
			// Reads ids while each is preceded by true, then two flags after the terminating
			// false.
			case '~': {
				List<Integer> ids = new ArrayList<Integer>();
				while (in.readBoolean()) {
					ids.add(Integer.valueOf(in.readInt()));
				}
				ExecutorInterceptor.applyIdsWithFlags(ids, in.readBoolean(), in.readBoolean());
				break;
			}
			// Command value 127 switches body timing for the HTTP client probe.
			case 127: {
				boolean suspended = in.readBoolean();
				ProbeContext ctx = getSession().getProbeByName("builtin.HttpClientProbe");
				boolean suspended0 = ctx.isRecording();
				boolean enabled0 = ctx.isSuspended();
				// When isSuspended reports true, recording is switched off around setBodyTiming
				// and then set again from the two values saved before the change.
				if (enabled0) {
					AgentBootstrap.setProbeRecording("builtin.HttpClientProbe", false, false, null, false);
				}
				HttpClientTimingProbe.setBodyTiming(suspended);
				if (enabled0) {
					AgentBootstrap.setProbeRecording("builtin.HttpClientProbe", enabled0, suspended0, null, false);
				}
				break;
			}
			default:
				System.err.println("ZendeNo> unknown probe command " + command);
				break;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Builds a snapshot of dirty state in one of two reusable session streams, chosen by packet,
	 * and returns a copy of its bytes, or null on failure.
	 */
	static byte[] buildSnapshot(boolean delta, boolean packet) {
		try {
			ByteArrayOutputStream buf;
			DataOutputStream out;
			if (packet) {
				buf = session.packetStream;
				out = session.packetOut;
			} else {
				buf = session.bufferStream;
				out = session.bufferOut;
			}
			// Resetting the reused buffer keeps earlier snapshots out of this one.
			buf.reset();
			ExecutorInterceptor.writeState(out, delta);
			for (ProbeContext probe : getSession().activeProbes) {
				if (probe.isInactive() || !probe.getDataRecorder().isDirty(delta)) {
					continue;
				}
				out.writeBoolean(true);
				out.writeUTF(probe.getName());
				probe.getDataRecorder().writeDirtyFlags(out, delta);
			}
			// The complexity section differs by mode: a delta adds one flag for a pending report,
			// a full snapshot adds the enabled flag and the ready flag.
			out.writeBoolean(false);
			if (delta) {
				out.writeBoolean(ComplexityRecorder.isReportPending());
			} else {
				out.writeBoolean(ComplexityRecorder.isEnabled());
				out.writeBoolean(ComplexityRecorder.takeDataReady());
			}
			FlagMapping.writeState(out, delta);
			return buf.toByteArray();
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}

	/**
	 * Writes the sample history and every active probe that has data to the state's output file,
	 * returning false on any failure.
	 */
	static boolean saveSnapshot(ProbeState ctx, byte[] outputFile) {
		CounterStack c;
		DataOutputStream out = null;
		try {
			ensureOutputFile(ctx, outputFile);

			out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(ctx.agentName)));
			c = ctx.dataBuffer;
			// The size and the values are written under the same monitor onSample pushes under, so
			// the count always matches the values that follow it.
			synchronized (c) {
				out.writeInt(c.size());
				for (int i = 0; i < c.size(); i++) {
					out.writeInt(c.get(i));
				}

				for (ProbeContext probe : ctx.activeProbes) {
					if (probe.isInactive() || !probe.getDataRecorder().hasData()) {
						continue;
					}
					out.writeBoolean(true);
					out.writeUTF(probe.getName());
					probe.getDataRecorder().writeMonitors(out, true);
				}
				out.writeBoolean(false);
			}
			out.close();

			return true;
		} catch (Throwable t) {
			closeQuietly(out);
			t.printStackTrace();
			return false;
		}
	}

	static void notifyThread(ThreadContext ctx) {
		for (ProbeContext probe : ErrorReporter.session.activeProbes) {
			probe.getDataRecorder().collectFromSampler(ctx);
		}
	}

	/**
	 * Writes one named probe's snapshot and its visible descriptors to the output file and returns
	 * the writer's bytes and counter values as a two-element array. It returns null when the probe
	 * is unknown or a write fails.
	 */
	static Object[] collectProbeData(ProbeState ctx, String name, byte[] outputFile, ThreadContext[] threads,
			long period) {
		DataOutputStream out = null;
		try {
			ensureOutputFile(ctx, outputFile);
			// Cleared first so the descriptor list holds only descriptors met in this snapshot.
			ctx.descriptorList.clear();

			Object[] result = new Object[2];

			ProbeContext probe = ctx.getProbeByName(name);
			if (probe == null) {
				return null;
			}

			out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(ctx.agentName)));
			DataRecorder.Writer2 writer = new DataRecorder.Writer2(ctx.collector);
			probe.getDataRecorder().writeSnapshot(out, new byte[8], writer, true, ctx.descriptorList, threads, period);
			writeDescriptorList(out, ctx.descriptorList.values(), true);
			out.close();

			// The byte array goes in slot 0 and the counter's longs in slot 1, in iteration order.
			result[0] = writer.getBuffer().toByteArray();

			long[] arr = new long[writer.getCounter().size()];
			int i = 0;
			LongIterator iter = writer.getCounter().iterator();
			while (iter.hasNext()) {
				arr[i++] = iter.next();
			}
			result[1] = arr;

			return result;
		} catch (Throwable y) {
			closeQuietly(out);
			y.printStackTrace();
			return null;
		}
	}

	/**
	 * The path is fixed by the first call; later output names are ignored, and the file is marked
	 * for deletion on exit.
	 */
	private static void ensureOutputFile(ProbeState ctx, byte[] outputFile) {
		if (ctx.agentName == null) {
			ctx.agentName = AgentFlags.bytesToString(outputFile);
			ConfigKeys.deleteOnExit(new File(ctx.agentName));
		}
	}

	/**
	 * Writes descriptors to the output file and returns true when at least one was written.
	 * Selected mode writes only listed indexes found in the descriptor list; otherwise all
	 * non-hidden ones are written.
	 */
	static boolean saveNodes(ProbeState ctx, byte[] outputFile, boolean selectedOnly, int[] ids) {
		DataOutputStream out = null;
		try {
			// An empty or null selection returns false before the path is set or the file is
			// touched.
			if (selectedOnly) {
				if (ids == null || ids.length == 0) {
					return false;
				}
			}
			ensureOutputFile(ctx, outputFile);

			if (selectedOnly) {
				for (int id : ids) {
					Descriptor descriptor = ctx.descriptorList.get(id);
					if (descriptor != null) {
						out = writeNodeEntry(ctx, out, descriptor);
					}
				}
			} else {
				for (Descriptor descriptor : ctx.descriptorList.values()) {
					if (!descriptor.isHidden()) {
						out = writeNodeEntry(ctx, out, descriptor);
					}
				}
			}

			// The file is opened only when the first descriptor is written, so when nothing
			// matches the file is not created or truncated, and false is returned.
			if (out == null) {
				return false;
			}
			out.writeBoolean(false);
			out.close();

			return true;
		} catch (Throwable t) {
			closeQuietly(out);
			t.printStackTrace();
			return false;
		} finally {
			// In selected mode the list is cleared even on failure, so later calls start from an
			// empty list.
			if (selectedOnly) {
				ctx.descriptorList.clear();
			}
		}
	}

	/**
	 * Opens the output file on first use and writes one true-prefixed descriptor, then hides it so
	 * it is not sent again. A stream it opened itself is closed on failure; a stream passed in is
	 * closed by the caller.
	 */
	private static DataOutputStream writeNodeEntry(ProbeState ctx, DataOutputStream out, Descriptor descriptor)
			throws IOException {
		DataOutputStream opened = null;
		if (out == null) {
			out = opened = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(ctx.agentName)));
		}
		try {
			out.writeBoolean(true);
			descriptor.writeTo(out);
		} catch (Throwable t) {
			closeQuietly(opened);
			throw t;
		}
		descriptor.setHidden(true);
		return out;
	}

	private static void closeQuietly(DataOutputStream out) {
		if (out != null) {
			try {
				out.close();
			} catch (Throwable ignored) {
			}
		}
	}

	/**
	 * Writes metrics collected for the given ids, ends the pass with a 0 byte, then repeats for
	 * the negated ids. The array is negated in place, so for {3, 5} the caller gets {-3, -5} back.
	 */
	static byte[] collectDelta(ProbeState ctx, int[] hitCountIds) {
		try {
			Collection<Metric> events = ctx.agentSettings.collect(ctx.probesById, hitCountIds);

			ctx.bufferStream.reset();
			for (Iterator it = events.iterator(); it.hasNext();) {
				Metric event = (Metric) it.next();
				writeMetric(ctx, event, false);
			}
			ctx.agentSettings.clear();
			ctx.bufferOut.writeByte(0);

			for (int i = 0; i < hitCountIds.length; i++) {
				hitCountIds[i] = -hitCountIds[i];
			}

			events = ctx.agentSettings.collect(ctx.probesById, hitCountIds);
			for (Iterator it = events.iterator(); it.hasNext();) {
				Metric event = (Metric) it.next();
				writeMetric(ctx, event, false);
			}
			ctx.agentSettings.clear();
			ctx.bufferOut.writeByte(0);

			return ctx.bufferStream.toByteArray();
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}

	static byte[] parseBytes(byte[] payload) throws IOException {
		ComplexityStore store = new ComplexityStore();
		store.read(new PointerDataInputStream(new ByteArrayInputStream(payload)), 64);
		return null;
	}

	static void setEnabled(boolean enabled) {
		ComplexityRecorder.setEnabled(enabled);
	}

	static byte[] snapshotComplexity(ProbeState ctx) {
		try {
			ctx.bufferStream.reset();
			writeComplexity(ctx, ctx.bufferOut);
			return ctx.bufferStream.toByteArray();
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}

	private static void writeComplexity(ProbeState ctx, DataOutput out) throws IOException {
		for (ComplexityMethodData data : ctx.pendingEvents) {
			out.writeBoolean(true);
			data.write(out);
		}
		out.writeBoolean(false);
	}

	/**
	 * Writes every metric from the data buffer since the timestamp together with its children,
	 * then two 0 bytes.
	 */
	static byte[] collectSubtree(ProbeState ctx, long minTimestamp) {
		try {
			Metric[] nodes = ctx.getDataBuffer().getNodes(minTimestamp);

			ctx.bufferStream.reset();
			if (nodes != null) {
				for (Metric event : nodes) {
					writeMetric(ctx, event, true);
				}
			}
			ctx.bufferOut.writeByte(0);
			ctx.bufferOut.writeByte(0);
			return ctx.bufferStream.toByteArray();
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}

	/**
	 * Writes a metric tagged 1, or tagged 2 when deep and it has children, which follow as
	 * true-prefixed entries ended by false. Metrics with a count of 0 or less write nothing.
	 */
	private static void writeMetric(ProbeState ctx, Metric metric, boolean deep) throws IOException {
		if (metric.getCount() <= 0) {
			return;
		}
		Collection<? extends Metric> nested = deep ? metric.getChildren() : null;
		boolean hasNested = nested != null && !nested.isEmpty();
		ctx.bufferOut.writeByte(hasNested ? 2 : 1);
		metric.write(ctx.bufferOut);

		if (hasNested) {
			for (Metric child : nested) {
				ctx.bufferOut.writeBoolean(true);
				child.write(ctx.bufferOut);
				if (child.getKeyObject() != null) {
					Descriptor descriptor = (Descriptor) child.getKeyObject();
					ctx.descriptorList.put(descriptor.getIndex(), descriptor);
				}
			}
			ctx.bufferOut.writeBoolean(false);
		}

		// Each key object is stored by index in the descriptor list, so saveNodes and
		// collectProbeData can later write the descriptors that the written metrics refer to.
		if (metric.getKeyObject() != null) {
			Descriptor descriptor2 = (Descriptor) metric.getKeyObject();
			ctx.descriptorList.put(descriptor2.getIndex(), descriptor2);
		}
	}

	/**
	 * Writes the sample history, then every probe's full record, under the dataBuffer monitor, and
	 * ends with false; seen collects the descriptors the snapshots meet.
	 */
	private static void writeAllDescriptors(DataOutputStream out, Cache<Descriptor> seen, ThreadContext[] threads,
			long period) throws IOException {
		CounterStack c = session.dataBuffer;
		synchronized (c) {
			out.writeInt(c.size());
			for (int i = 0; i < c.size(); i++) {
				out.writeInt(c.get(i));
			}

			byte[] idBuf = new byte[8];
			for (ProbeContext probe : getSession().activeProbes) {
				writeProbe(out, seen, idBuf, probe, threads, period);
			}
			out.writeBoolean(false);
		}
	}

	/**
	 * Inactive probes write nothing, not even a flag, so a reader sees only the true-prefixed
	 * active ones.
	 */
	private static void writeProbe(DataOutputStream out, Cache<Descriptor> seen, byte[] idBuf, ProbeContext probe,
			ThreadContext[] threads, long period) throws IOException {
		if (!probe.isInactive()) {
			out.writeBoolean(true);
			out.writeUTF(probe.getName());

			probe.getDataRecorder().writeSnapshot(out, idBuf, null, false, seen, threads, period);
			probe.getDataRecorder().writeValues(out);
			probe.getDataRecorder().writeMonitors(out, false);
			probe.getDataRecorder().writeAllNodes(out);
		}
	}

	/**
	 * Appends the pending complexity data, closes the snapshot file and returns whether a stream
	 * had been open; the state is cleared either way.
	 */
	static boolean closeStream() {
		if (snapshotStream != null) {
			try {
				writeComplexity(session, snapshotStream);
				snapshotStream.close();
			} catch (Throwable t) {
				closeOnError(t);
			}
		}
		boolean changed = snapshotStream != null;
		snapshotStream = null;
		streamDescriptors = null;
		return changed;
	}

	/**
	 * Appends the current metrics of every ring and then the descriptors; it does nothing when no
	 * stream is open.
	 */
	static void flushStream() {
		if (snapshotStream != null) {
			try {
				for (CallRing buf : buffersById.values()) {
					if (buf == null) {
						continue;
					}
					Metric[] slots = buf.nodes;
					if (slots == null) {
						continue;
					}
					for (Metric metric : slots) {
						if (metric != null && metric.getCount() > 0) {
							snapshotStream.writeBoolean(true);
							metric.writeWithChildren(snapshotStream, false);
						}
					}
				}
				snapshotStream.writeBoolean(false);

				// Each live descriptor is removed from streamDescriptors as it is written, so the
				// next loop writes only descriptors no longer in the live map and no index is
				// written twice.
				for (Descriptor descriptor : descriptorsByName.values()) {
					snapshotStream.writeBoolean(true);
					descriptor.writeTo(snapshotStream);

					streamDescriptors.remove(descriptor.getIndex());
				}
				for (Descriptor descriptor : streamDescriptors.values()) {
					snapshotStream.writeBoolean(true);
					descriptor.writeTo(snapshotStream);
				}
				snapshotStream.writeBoolean(false);
			} catch (Throwable t) {
				closeOnError(t);
			}
		}
	}

	/**
	 * Opens the snapshot file at the given path and writes a full first snapshot; any failure
	 * leaves no stream open, so later flush and close calls do nothing.
	 */
	static void openStream(byte[] outputFile, ThreadContext[] threads, long period) {
		try {
			snapshotStream = new DataOutputStream(new BufferedOutputStream(
					new FileOutputStream(AgentFlags.bytesToString(outputFile))));
			streamDescriptors = new HashIdMap<Descriptor>();
			writeAllDescriptors(snapshotStream, streamDescriptors, threads, period);

			buffersById.values().iterator();
		} catch (Throwable t) {
			closeOnError(t);
		}
	}

	/**
	 * Prints the error and drops the stream; a failing close, including one where no stream was
	 * opened, is ignored.
	 */
	private static void closeOnError(Throwable t) {
		t.printStackTrace();
		try {
			snapshotStream.close();
		} catch (Throwable t2) {
		}
		snapshotStream = null;
		streamDescriptors = null;
	}

	static long valueForProbe(ProbeState ctx, String probeName, int metricType) {
		ProbeContext probe = ctx.getProbeByName(probeName);
		return probe != null ? probe.getDataRecorder().getValueForId(metricType) : 0L;
	}

	/**
	 * Marks a sample point for every active probe and records the elapsed time since the base when
	 * any probe reported a change. The first call after a reset only sets the base and wakes the
	 * sampler.
	 */
	public static void onSample(long resetTime) {
		CounterStack c = session.dataBuffer;
		synchronized (c) {
			long now = System.nanoTime();
			if (lastSampleNanos == -1) {
				setSampleBase(resetTime, now);
				// Interrupting ends the sampler's 1000 ms sleep early so it begins its 100 ms
				// cycle at once.
				sampler.interrupt();
			} else {
				// A new resetTime moves the base before the elapsed time is measured.
				if (resetTime != lastSampleBase) {
					setSampleBase(resetTime, now);
				}

				boolean changed = false;
				int size = c.size();
				for (ProbeContext probe : getSession().activeProbes) {
					if (!probe.isInactive()) {
						// Every active probe's flushMonitors is called; changed becomes true if
						// any call returns true and stays true.
						changed = !probe.getDataRecorder().flushMonitors(size) && !changed ? false : true;
					}
				}

				if (changed) {
					// The interval is stored in units of 10 ms, for example 250,000,000 ns gives
					// 25.
					c.push((int) ((now - lastSampleNanos) / 10000000L));
				}
			}
		}
	}

	/**
	 * When the bootstrap's reset time is ahead of resetTime, the base is moved back by that
	 * difference times 1000; a difference of 5 gives now minus 5000. Otherwise the base is now.
	 */
	public static void setSampleBase(long resetTime, long now) {
		long diff = AgentBootstrap.getResetTime() - resetTime;
		if (diff > 0L) {
			lastSampleNanos = now - diff * 1000;
		} else {
			lastSampleNanos = now;
		}
		lastSampleBase = resetTime;
	}

	private static final Object configLock = new Object();
	@GuardedBy("configMonitor")
	private static boolean configValid = true;

	/**
	 * Applies caps, limits and per-probe settings from the configuration node under configLock.
	 * Failures are printed, while the finally block always applies recorder configuration and
	 * starts the sampler.
	 */
	public static void configure(ConfigNode data) {
		synchronized (configLock) {
			InstrumentationState state = InstrumentationState.UNCHANGED;
			// configValid is true only on the first call, since the finally block clears it, so
			// suspended can be true only on the first configuration.
			boolean suspended = AgentBootstrap.isEnabled() && configValid && !NativeLoader.loaded;

			try {
				// Missing keys fall back to the defaults shown, for example 8192 events per thread
				// and a payload cap of 50.
				int eventCap = data.getInt("perThreadEventCap", DEFAULT_EVENT_CAP);
				int payloadCap = data.getInt("payloadCap", DEFAULT_PAYLOAD_CAP);
				CustomProbe.annotatePayloads = data.getBoolean("annotateCustomPayloads", false);
				Descriptor.setMaxLength(data.getInt("descriptorCap", Descriptor.DEFAULT_MAX_LENGTH));
				DataRecorder.setConsolidationThreshold(data.getInt("hotspotPayloadCap", DataRecorder.DEFAULT_SIZE));
				DataRecorder.setDropStacks(data.getBoolean("retainStackForHotspotConsolidation", false));

				setCaps(eventCap, payloadCap);

				ConfigNode probesNode = ConfigKeys.findChildElement(data, "probes");
				Set<String> seenProbes = new HashSet<String>();

				if (probesNode != null) {
					for (ConfigNode probeElem : probesNode.getChildren()) {
						String rawName = probeElem.getAttribute("name");
						if (rawName == null) {
							continue;
						}
						String name = BaseConfig.mapProbeName(rawName);

						ProbeContext ctx = session.getProbeByName(name);
						if (ctx != null) {
							seenProbes.add(name);
							String enabledStr = probeElem.getAttribute("enabled");
							state = InstrumentationState.UNCHANGED;
							// A missing or empty enabled attribute leaves the state unchanged;
							// "true", in any letter case, enables, and any other value disables.
							if (enabledStr != null && enabledStr.length() > 0) {
								state = Boolean.parseBoolean(enabledStr) ? InstrumentationState.ENABLED
										: InstrumentationState.DISABLED;
							}
							BaseConfig cfg = ConfigKeys.createProbe(name);
							if (cfg != null) {
								cfg.loadScripts(probeElem);
							}
							ctx.setConfiguration(cfg, state, suspended);
							ctx.getDataRecorder().setDetailedMode(probeElem.getBoolean("annotatePayloads", false));
						}
					}
				}

				// Active probes not named in the configuration get a fresh configuration, are
				// enabled and leave detailed mode.
				for (ProbeContext ctx : session.activeProbes) {
					if (!seenProbes.contains(ctx.getName())) {
						ctx.setConfiguration(ConfigKeys.createProbe(ctx.getName()), InstrumentationState.ENABLED, suspended);
						ctx.getDataRecorder().setDetailedMode(false);
					}
				}
			} catch (Throwable y) {
				y.printStackTrace();
			} finally {
				configValid = false;
				for (ProbeContext ctx : getSession().activeProbes) {
					DataRecorder recorder = ctx.getDataRecorder();
					// Only recorders marked suspended or frozen have their configuration applied
					// here.
					if (recorder.isMarkedSuspended() || recorder.isFrozen()) {
						recorder.applyConfig(ctx.getName());
					}
				}
				// The sampler is given the current probes, started once if not running, and
				// interrupted so it picks them up without waiting out its sleep.
				if (ProbeLogger.isEnabled()) {
					startSampler();
					if (!sampler.isAlive()) {
						try {
							sampler.start();
						} catch (Throwable t) {
						}
					}
					sampler.interrupt();
				}
			}
		}
	}

	/**
	 * Creates the buffer for a hook's id up front, so that calls migrated to it by remapIds are
	 * kept.
	 */
	public static void registerHook(int hookId) {
		buffersById.putIfAbsent(hookId, new CallRing(payloadCap));
	}

	/**
	 * Hands the current active probes to the sampler, only when ProbeLogger is enabled.
	 */
	public static void startSampler() {
		if (ProbeLogger.isEnabled()) {
			sampler.setProbes(getSession().activeProbes);
		}
	}

	/**
	 * Background loop that refreshes probe values while a sample base exists and otherwise
	 * expunges stale data.
	 */
	private static class SamplerThread extends Thread {
		private ProbeContext[] probes;

		private SamplerThread() {
			super("_zendeno_control_sampler");
			// Being a daemon, the thread does not keep the JVM running.
			setDaemon(true);
		}

		public void setProbes(ProbeContext[] probes) {
			this.probes = probes;
		}

		public void run() {
			while (true) {
				try {
					// An interrupt only cuts the sleep short, so configure and onSample can wake
					// the thread without stopping it.
					Thread.sleep(ErrorReporter.lastSampleNanos != -1L ? 100L : 1000L);
				} catch (InterruptedException ignored) {
				}

				long sampleBase = ErrorReporter.lastSampleNanos;
				ProbeContext[] activeProbes = probes;
				if (sampleBase > -1L) {
					// Elapsed milliseconds since the sample base, for example 2,500,000,000 ns
					// gives 2500.
					long dt = (System.nanoTime() - sampleBase) / 1000000L;
					for (ProbeContext ctx : activeProbes) {
						if (!ctx.isInactive()) {
							ctx.getDataRecorder().updateValues(dt);
						}
					}
				} else {
					for (ProbeContext ctx : activeProbes) {
						if (!ctx.isInactive()) {
							ctx.getDataRecorder().expungeStale();
						}
					}
				}
			}
		}
	}

	/**
	 * Writes each descriptor, or with onlyVisible only those not hidden, as a true-prefixed entry
	 * and marks it hidden, then a final false. A second call with onlyVisible writes none until
	 * bumpEnabledStates unhides them.
	 */
	public static void writeDescriptorList(DataOutput out, Collection<Descriptor> descriptorList, boolean onlyVisible)
			throws IOException {
		Iterator<Descriptor> it = descriptorList.iterator();
		while (it.hasNext()) {
			Descriptor descriptor2 = it.next();
			if (!(onlyVisible && descriptor2.isHidden())) {
				out.writeBoolean(true);
				descriptor2.writeTo(out);
				descriptor2.setHidden(true);
			}
		}
		out.writeBoolean(false);
	}

	/**
	 * Reads true-prefixed entries of an int and a UTF string into the resolver until it reads
	 * false.
	 */
	public static void readNames(DataInput input, ObjectResolver resolver) throws IOException {
		while (input.readBoolean()) {
			resolver.putName(input.readInt(), input.readUTF());
		}
	}

	/**
	 * Interns the name through the probe cache with filter 3 only while callbacks are enabled, and
	 * returns 0 otherwise.
	 */
	static long idForCommand(int command, String name) {
		if (CallAgent.isCallbacksEnabled()) {
			ThreadContext.getCurrent();
			return idForProbe(command, name, 3);
		}
		return 0L;
	}

	static byte[] readResource(String path) {
		try {
			return ClassDefiner.readClassBytes(path);
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Logs the error and never throws, printing any failure from the logging path.
	 */
	public static void handleError(Throwable t) {
		try {
			handleErrorRethrow(t, false);
		} catch (Throwable t2) {
			t2.printStackTrace();
		}
	}

	/**
	 * With setRef set, an InstrumentationException is not logged and its cause is thrown instead;
	 * in every other case the error is logged and any logging failure is ignored.
	 */
	public static void handleErrorRethrow(Throwable t, boolean setRef) throws Throwable {
		if (setRef && t instanceof InstrumentationException) {
			throw t.getCause();
		}
		try {
			ProbeLogger.logError(t);
		} catch (Throwable t2) {
		}
	}
}
