package com.torrenex.agent.base;

import com.torrenex.agent.base.flags.Descriptor;
import com.torrenex.agent.base.flags.ErrorReporter;
import com.torrenex.agent.base.probe.SpanHandle;
import com.torrenex.agent.base.flags.MetricId;
import com.torrenex.agent.base.calltree.BoundedList;
import com.torrenex.agent.base.calltree.MetricKey;
import com.torrenex.agent.base.calltree.StateDefinition;
import com.torrenex.agent.base.event.BaseProbeEvent;
import com.torrenex.agent.base.interception2.DataRecorder;
import com.torrenex.agent.base.metrics.Metric;
import com.torrenex.agent.base.util.collections.primitive.Cache;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * This class holds the per-thread agent state. Instances come from the native side and are cached
 * in a ThreadLocal.
 */
public class ThreadContext implements AgentBridge {
	/**
	 * Hit count written into header samples.
	 */
	public static final int MASK = 2147483547;

	/**
	 * Empty instance to return when we cannot look up a thread context.
	 */
	private static final ThreadContext EMPTY = new ThreadContext(0L);

	public long threadId;

	public short pendingShort;
	private long[] scratch;

	/**
	 * The shared metric id we use for returning metric tracking information to
	 * Java code.
	 */
	private final MetricId tracker = new MetricId();
	private Map<DataRecorder, BoundedList> pending;
	private static ThreadLocal<ThreadContext> current = new ThreadLocal<>();

	private static native ThreadContext a(Thread t);

	private ThreadContext(long threadId) {
		this.threadId = threadId;
	}

	public static ThreadContext of(long threadId) {
		return new ThreadContext(threadId);
	}

	public static ThreadContext getCurrent() {
		ThreadContext ctx = current.get();
		if (ctx == null) {
			// Only a non-null native result is cached. A thread that gets EMPTY asks the native
			// side again on every call.
			ctx = a(Thread.currentThread());
			if (ctx != null) {
				current.set(ctx);
			} else {
				ctx = EMPTY;
			}
		}
		return ctx;
	}

	@Nullable
	@Override
	public MetricId getTracker(String vmname, String name, boolean addGlobal) {
		// A zero flag value means no tracking, and null is returned. The single MetricId instance
		// is reused, so the caller must not keep it across calls.
		int flags = ErrorReporter.createMarker(threadId, true, true, false, false, false);
		if (flags == 0) {
			return null;
		} else {
			this.tracker.setProbeIndexAndTimestamp(flags, 0);
			return this.tracker;
		}
	}

	@Override
	public void onReset() {
	}

	/**
	 * Fill the sample with the current data of the thread tracked here.
	 */
	
	public void fillSample(Metric m) {
		fillSampleTimed(m, false);
	}

	/**
	 * Fill the sample with the data of the thread tracked here.
	 * 
	 * @param sample
	 *            a non-null pointer to a {@link Metric} object
	 * @param now
	 *            passed on to the agent
	 */
	
	public void fillSampleTimed(Metric sample, boolean now) {
		// The scratch array is reused and is not synchronized, so these fill methods assume they
		// are called from one thread at a time.
		long[] stats = scratchArray();
		ErrorReporter.fillStats(stats, 0, false, threadId, now, false);
		sample.fromArray(stats);
	}

	/**
	 * Fill the sample with the thread data for the given reference level.
	 */
	
	public void fillSampleRange(Metric sample, int refLevel) {
		long[] stats = scratchArray();
		ErrorReporter.fillStats(stats, refLevel, true, threadId, false, false);
		sample.fromArray(stats);
	}

	/**
	 * Fill the sample provided as an argument as a header.
	 * 
	 * @param sample
	 *            the sample to be filled
	 */
	
	public void fillHeader(Metric sample) {
		sample.setHitCount(MASK);
		sample.setTime(threadId);
		sample.setTimestamp(AgentBootstrap.currentTimestamp());

		// The hit count is set and then negated, so a header sample carries a negative hit count.
		sample.negateHitCount();
		sample.setBlockTime(System.nanoTime());
	}

	/**
	 * Fill the sample with the data of the given stack index of the thread
	 * tracked here and start its block time.
	 * 
	 * @param sample
	 *            a non-<code>null</code> Metric object
	 * @param stackIndex
	 *            the index of the stack to be filled up.
	 */
	@Override
	public void fillFooter(Metric sample, int stackIndex) {
		long[] stats = scratchArray();
		ErrorReporter.fillStats(stats, stackIndex, true, threadId, false, true);
		sample.fromArray(stats);
		sample.negateHitCount();
		sample.setBlockTime(System.nanoTime());
	}

	/**
	 * Fill a footer from the descriptor, or from the current thread state if
	 * there is no usable descriptor.
	 * 
	 * @param descriptor
	 *            the descriptor to be translated
	 * @param m
	 *            a non-<code>null</code> {@link Metric} instance
	 */
	@Override
	public void fillFromDescriptor(SpanHandle descriptor, Metric m, int stateIndex) {
		/*
		 * If we have a valid descriptor with a time different to zero, copy it
		 * over, otherwise construct the data from the current thread state.
		 */
		if (descriptor != null && descriptor.getTime() != 0) {
			// A descriptor with time 0 counts as unusable, and the footer is then rebuilt from the
			// live thread state.
			m.setFromStats(descriptor);
			m.negateHitCount();
			m.setBlockTime(System.nanoTime());
		} else {
			fillFooter(m, stateIndex);
		}
	}

	/**
	 * Native call to the agent, to retrieve the current frame of the thread in
	 * this context.
	 * 
	 * @return the frame, or null if the agent returned nothing
	 */
	@Nullable
	@Override
	public SpanHandle captureFrame(boolean ensureMap, boolean sampling, int reference) {
		if (sampling) {
			long[] stats = scratchArray();
			int pos = ErrorReporter.captureFrame(stats, ensureMap, reference, threadId);
			/*
			 * Return null if both the returned index and the time are zero.
			 */
			if (pos != 0 || stats[1] != 0) {
				return new SpanHandle(pos, (int) stats[0], stats[1], stats[6]);
			} else {
				return null;
			}
		} else {
			int pos = ErrorReporter.captureFrame(null, ensureMap, 0, threadId);
			/*
			 * Here we only retrieve the index, return null if we get the zero
			 * id.
			 */
			if (pos != 0) {
				return new SpanHandle(pos, 0, 0, 0);
			} else {
				return null;
			}
		}
	}

	public static void stampStart(Metric sample) {
		sample.setBlockTime(System.nanoTime());
	}

	public static void stampEnd(Metric sample) {
		// The elapsed nanoseconds are divided by 1000, so wait time adds up in microseconds. For
		// example, 2,500,000 ns adds 2500.
		sample.setWaitTime(((System.nanoTime() - sample.getBlockTime()) / 1000) + sample.getWaitTime());
		sample.setBlockTime(0);
		sample.setRealTime(0);
		sample.setNetTime(0);
	}

	/**
	 * @return a reused scratch array with 7 elements
	 */
	private long[] scratchArray() {
		if (scratch == null) {
			scratch = new long[7];
		}
		return scratch;
	}

	/**
	 * Enter a node by name and record the entry.
	 * 
	 * @param className
	 *            the name to record
	 * @param refLevel
	 *            the level of the node
	 * @param alt
	 *            passed on to {@link #recordLevel(long, int, boolean, boolean)}
	 * @return the reference to the entered node.
	 */
	public long enterNamed(String className, final int refLevel, boolean alt) {
		long callRef = ErrorReporter.idForNameCapped(className, refLevel);
		recordLevel(callRef, refLevel, true, alt);
		return callRef;
	}

	/**
	 * Enter a node by id and name and record the entry.
	 * 
	 * @param className
	 *            the name to record
	 * @param refLevel
	 *            the level of the node
	 * @param alt
	 *            passed on to {@link #recordLevel(long, int, boolean, boolean)}
	 * @return the reference to the entered node.
	 */
	public long enterIndexed(int classId, String className, final int refLevel, boolean alt) {
		long callRef = ErrorReporter.idForProbe(classId, className, refLevel);
		recordLevel(callRef, refLevel, true, alt);
		return callRef;
	}

	/**
	 * Levels for which the pending value is consumed.
	 */
	private static boolean isInstrumentedLevel(int level) {
		// Levels 3 to 10 inclusive consume the pending value.
		return level >= 3 && level <= 10;
	}

	/**
	 * Record a level for the given call reference.
	 * 
	 * @param callRef
	 *            the call reference obtained from a previous call to
	 *            enter{Indexed,Named}; 0 is ignored.
	 * @param refLevel
	 *            the current level (that matches the call ref)
	 * @param enter
	 *            whether we are entering here or not
	 * @param alt
	 *            passed on to the agent
	 */
	public void recordLevel(long callRef, final int refLevel, boolean enter, boolean alt) {
		if (callRef != 0L) {
			if (isInstrumentedLevel(refLevel)) {
				// The pending value is cleared even when it is unused, so it cannot leak into a
				// later, unrelated entry.
				takePendingShort();
			}
			ErrorReporter.recordLevel(callRef, refLevel, threadId, enter, alt);
		}
	}

	/**
	 * Fill a metric with the data of a level for the thread of this context.
	 * 
	 * @param producedRef
	 *            a call reference; 0 is ignored.
	 * @param refLevel
	 *            the level in which the call was made
	 * @param sample
	 *            the metric to be filled.
	 */
	public void fillLevel(long producedRef, int refLevel, Metric sample) {
		if (producedRef != 0) {
			long[] stats = scratchArray();
			ErrorReporter.fillLevel(producedRef, refLevel, threadId, stats);
			sample.fromArray(stats);
		}
	}

	@Override
	public long enterNode(MetricKey key, int lastLevel, boolean alt) {
		return enterNamed(key.toCompactString(), lastLevel, alt);
	}

	/**
	 * Merge timing data for a reference into a metric.
	 * 
	 * @param ref
	 *            the reference (may be {@link Long#MAX_VALUE}, then nothing
	 *            happens).
	 * @param m
	 *            the metric that is to be filled with the information
	 */
	public void fillTiming(long ref, Metric m) {
		if (ref != Long.MAX_VALUE) {
			long[] stats = scratchArray();
			ErrorReporter.fillTiming(ref, threadId, stats);
			m.mergeFromArray(stats);
		}
	}

	/**
	 * Release a reference.
	 * 
	 * @param ref
	 *            (may be {@link Long#MAX_VALUE}, then nothing happens).
	 * @return whether value is non-null
	 */
	@Override
	public boolean releaseObject(long ref, Object value) {
		if (ref != Long.MAX_VALUE) {
			ErrorReporter.release(ref, threadId);
		}
		return value != null;
	}

	/**
	 * Add the given event to the pending list for the specified recorder.
	 */
	
	public void addPending(DataRecorder callback, BaseProbeEvent event, int capacity) {
		// The pending map is guarded by this context's monitor, because other threads may add to
		// it or drain it.
		synchronized (this) {
			/*
			 * First create the pending map.
			 */
			if (pending == null) {
				pending = new HashMap<DataRecorder, BoundedList>();
			}

			/*
			 * Then create the pending list if needed.
			 */
			BoundedList q = pending.get(callback);
			if (q == null) {
				// The capacity only counts when the list is first created. Later calls for the
				// same recorder keep the original bound.
				q = new BoundedList(capacity);
				pending.put(callback, q);
			}
			q.collect(event);
		}
	}

	/**
	 * Remove the pending list of a recorder.
	 */
	
	public BoundedList removePending(DataRecorder callback) {
		synchronized (this) {
			// Returns null when nothing is pending. Otherwise the recorder's list is removed and
			// returned, or null if that recorder has none.
			return pending == null || pending.isEmpty() ? null : pending.remove(callback);
		}
	}

	
	public BoundedList takePending(DataRecorder attached) {
		synchronized (this) {
			return pending != null ? pending.remove(attached) : null;
		}
	}

	
	public long writeEntry(DataRecorder attached, StateDefinition state, byte[] threadTagMap,
			DataRecorder.Writer2 writer, DataOutputStream os, Cache<Descriptor> descriptorMap) throws IOException {
		synchronized (this) {
			BoundedList pendingList = pending != null ? pending.get(attached) : null;
			if (pendingList != null) {
				// The list stays in the map after writing. Only removePending or takePending
				// detach it.
				return attached.writeBuffer(pendingList, state, threadTagMap, writer, os, descriptorMap);
			} else {
				return 0;
			}
		}
	}

	/**
	 * Clear all pending lists.
	 */
	
	public void clearPending() {
		synchronized (this) {
			if (pending != null) {
				pending.clear();
			}
		}
	}

	
	public short takePendingShort() {
		short pendingShort = this.pendingShort;
		this.pendingShort = 0;
		return pendingShort;
	}
}
