/*
 * Collects per-thread statistics for JPA operations. Each ThreadState holds a stack of value
 * snapshots, a pending span for the current operation, an operation batch, session tracking, and
 * identity-keyed maps from targets to snapshots, spans and remembered entities. record routes each
 * executed statement to the first live holder in this order: an active batch, then the pending
 * span, then a session span that has not begun. startSpan starts spans, completePending or
 * finishSession closes them, and recordSpan turns them into payload events. endBatch splits a
 * finished batch's children and events evenly across the entities that took part.
 */
package com.torrenex.agent.base.hook.jpa.query;

import com.torrenex.agent.base.interception.InterceptionContext;
import com.torrenex.agent.base.interception.MetaData;
import com.torrenex.agent.base.flags.ErrorReporter;
import com.torrenex.agent.base.flags.MetricHandle;
import com.torrenex.agent.base.calltree.ProbeDescriptor;
import com.torrenex.agent.base.calltree.ValueSnapshot;
import com.torrenex.agent.base.interception2.ProbeContext;
import com.torrenex.agent.base.event.BaseProbeEvent;
import com.torrenex.agent.base.event.SecondaryEvent;
import com.torrenex.agent.base.hook.jpa.query.HibernateBatchInstrumentation.AccessorFactory;
import com.torrenex.agent.base.hook.jpa.query.EntityHandler;
import com.torrenex.agent.base.hook.jpa.query.OpenJpaHooks.OpenJpaDispatcher;
import com.torrenex.agent.base.hook.jpa.query.queries.QueryHandler;
import com.torrenex.agent.base.metrics.CompositeMetric;
import com.torrenex.agent.base.metrics.KeyedMetric;
import com.torrenex.agent.base.metrics.Metric;
import com.torrenex.agent.base.util.collections.primitive.IdentityMap;
import com.torrenex.agent.base.util.collections.primitive.NameList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class StatementRecorder extends MetricHandle {
	/**
	 * Kind codes index the labels given to setValues in getMetaData, in the same order, so 0 is
	 * Query and 9 is Collection update; a new kind needs a label at the matching position.
	 */
	public static final int KIND_QUERY = 0;
	public static final int KIND_SQL_QUERY = 1;
	public static final int KIND_CRITERIA = 2;
	public static final int KIND_FILTER = 3;
	public static final int KIND_GET = 4;
	public static final int KIND_REMOVE = 5;
	public static final int KIND_INSERT = 6;
	public static final int KIND_UPDATE = 7;
	public static final int KIND_COLLECTION_REMOVE = 8;
	public static final int KIND_COLLECTION_UPDATE = 9;

	/**
	 * Typed zero-length array for toArray in recordSpan.
	 */
	private final static SecondaryEvent EMPTY_EVENTS[] = new SecondaryEvent[0];

	public static final String ENTITY_OPERATION_COUNT = "Entity Operation Count";
	public static final String ENTITY_OPERATIONS = "Entity Operations";
	public static final String COLLECTION_OPERATIONS = "Collection Operations";
	public static final String QUERY_COUNT = "Query Count";
	public static final String QUERY_DURATION = "Query Duration";
	public static final String AVERAGE_QUERY_DURATION = "Average Query Duration";

	/**
	 * Gathers the statement metrics and events recorded while a batch is active, so that endBatch
	 * can share them among the batch's entities; depth counts nested enterBatch calls.
	 */
	static class OperationBatch extends Metric {
		Collection<Object> entities;

		private List<Metric> children = new ArrayList();
		private List<SecondaryEvent> events = new ArrayList();

		boolean active = false;
		boolean cascade;
		/** Non-concurrently updated */
		int depth = 0;

		private OperationBatch() {
			super(null);
		}

		@Override
		public int getKind() {
			return -14;
		}

		/**
		 * Clears the lists, takes the entity collection (null when nothing was remembered),
		 * detaches this metric from the context, and marks the batch active at depth 1.
		 */
		public void begin(ProbeContext context, Collection<Object> entities, boolean cascade) {
			this.cascade = cascade;
			this.children.clear();
			this.events.clear();
			this.entities = entities;
			ErrorReporter.detachMetric(context, this);
			this.active = true;
			this.depth = 1;
		} // begin

		public void setState(boolean active, boolean cascade) {
			this.active = active;
			this.cascade = cascade;
			// Deactivating also drops the children, events, entities and depth, so a later
			// enterBatch starts fresh.
			if (!active) {
				this.children.clear();
				this.events.clear();
				this.entities = null;
				this.depth = 0;
			}
		}

		public void addKeyed(KeyedMetric child) {
			this.children.add(child);
		}

		@Override
		public Collection<Metric> getChildren() {
			return this.children;
		}

		public List<SecondaryEvent> getEvents() {
			return this.events;
		}

		public void addEvent(SecondaryEvent e) {
			this.events.add(e);
		} // addEvent
	} // OperationBatch

	/**
	 * Span of the current operation together with the target it was started for.
	 */
	static class PendingSpan {
		Object target;
		StatisticsSpan span;

		/**
		 * Set by trackPending and cleared by assign and in endBatch; completePending records and
		 * closes the span only while this is false.
		 */
		boolean touched;
		boolean closed;

		public void assign(Object target, StatisticsSpan span) {
			this.target = target;
			this.span = span;
			this.touched = false;
		}
	} // PendingSpan

	/**
	 * Tracks one span per session. begin detaches a separate metric when a span exists, end opens
	 * that metric, and finishSession subtracts it from the span before recording.
	 */
	static class SessionTracking {
		StatisticsSpan span;
		Metric metric;

		public void clear() {
			span = null;
			metric = null;
		}

		private boolean active;
		private boolean flagged;
		/** set while a session metric is being collected */
		private boolean begun;

		boolean isActive() {
			return active;
		}

		/**
		 * Changing the active flag also clears flagged; finishSession records the span only when
		 * the session is inactive or flagged.
		 */
		void setActive(boolean active) {
			this.active = active;
			flagged = false;
		}

		void setFlagged(boolean flagged) {
			this.flagged = flagged;
		} ;

		/**
		 * Does nothing without a span; otherwise begun stays true until end, and while it is true
		 * record no longer adds to the session span.
		 */
		public void begin(ProbeContext ctx) {
			if (span != null) {
				begun = true;
				metric = ErrorReporter.detachMetric(ctx, new Metric());
			}
		}

		public void end(InterceptionContext ctx) {
			if (metric != null) {
				metric.open(ctx);
			}
			begun = false;
		} // end
	} // SessionTracking

	/**
	 * Its name is the label prefix for its kind index followed by the operation name. The prefix
	 * comes from sharedMetaData, so a recorder must have been constructed before any span.
	 */
	static class StatisticsSpan extends CompositeMetric {
		int index;

		public StatisticsSpan(ProbeContext context, String name, int index, ValueSnapshot snapshot) {
			super(context, sharedMetaData.getMeta().labelPrefix(index) + name, snapshot);
			this.index = index;
		}

		public void updateName(ProbeContext context, String name) {
			bind((InterceptionContext)context, sharedMetaData.getMeta().labelPrefix(index) + name);
		}

		@Override
		public int getKind() {
			return -14;
		}

		/**
		 * Strips the prefix again: with a prefix of 6 characters, a name of 14 returns the last 8.
		 * A name shorter than the prefix is returned whole.
		 */
		public String getBareName() {
			String name = getName();
			int length = sharedMetaData.getMeta().labelPrefix(index).length();
			if (name.length() >= length) {
				return name.substring(length);
			} else {
				return name;
			}
		}
	} // StatisticsSpan

	/**
	 * startSpan uses this snapshot directly and takes the span name from it instead of from a
	 * class name.
	 */
	public static class NamedMetric extends ValueSnapshot {
		String name;

		public NamedMetric(ValueSnapshot snapshot, String name) {
			super(snapshot);
			this.name = name;
		}
	} // NamedMetric

	/** Meta data of the last created recorder, used for the span name prefixes */
	private static ProbeDescriptor sharedMetaData;

	public StatementRecorder() {
		this(true);
	}

	/**
	 * Copies the inherited metaData into the static field, so the most recently built recorder
	 * decides the span prefixes for all threads.
	 */
	public StatementRecorder(boolean enabled) {
		tracking = enabled;
		sharedMetaData = metaData;
	}

	public boolean isTracking() {
		return tracking;
	}

	/** An execution of a select, insert, update, etc. */
	public void record(Metric m, int kind) {
		if (m.isSpecial()) {
			return;
		}

		ThreadState state = currentState();

		OperationBatch batch = state.batch;
		// An active batch takes the metric and no other holder does, so each statement lands in
		// exactly one place; events are added only while recording.
		if (batch.active) {
			batch.addKeyed(new KeyedMetric(m));
			if (contextImpl.isRecording()) {
				batch.addEvent(new SecondaryEvent(kind, m));
			}
			return;
		}

		PendingSpan pending = state.pending;
		if (pending.span != null) {
			pending.span.addChild(new KeyedMetric(m));
			if (contextImpl.isRecording()) {
				pending.span.addDetail(new SecondaryEvent(kind, m));
			}
		} else {
			SessionTracking session = state.sessions;
			// A session span receives statements only outside a begin/end pair.
			if (session.span != null && !session.begun) {
				session.span.addChild(new KeyedMetric(m));
				if (contextImpl.isRecording()) {
					session.span.addDetail(new SecondaryEvent(kind, m));
				}
			}
		}
	} // record

	@Override
	public MetaData getMetaData() {
		ProbeDescriptor root = (ProbeDescriptor)MetaData.create("JPA/Hibernate").setVisible(true).setRequired(true)
				.setEditable(true);
		root.setCollapsed(true);
		root.setExpanded(true);

		// The entity and collection operation counters are declared only when tracking is on; the
		// query count and average query duration are always declared.
		if (tracking) {
			root.addBooleanColumnWithId(ENTITY_OPERATION_COUNT, true, "op", true);
			root.addIndexedCount(ENTITY_OPERATIONS, new int[] {KIND_REMOVE, KIND_INSERT, KIND_UPDATE}, "eo", false);
			root.addIndexedCount(COLLECTION_OPERATIONS, new int[] {KIND_COLLECTION_REMOVE, KIND_COLLECTION_UPDATE}, "co", false);
		}

		root.setCategory(QUERY_COUNT);
		root.addIndexedCount("Queries", new int[] {KIND_GET, KIND_QUERY, KIND_CRITERIA}, "qu", true);

		root.setCategory(QUERY_DURATION);
		root.addIndexedDuration(AVERAGE_QUERY_DURATION, new int[] {KIND_QUERY, KIND_CRITERIA}, "ad", true);

		root.setValues(new String[] {"Query", "SQL Query", "Criteria", "Filter", "Get", "Remove", "Insert",
				"Update", "Collection remove", "Collection update"});
		root.setExported(true);

		return root;
	} // getMetaData

	/**
	 * Enters an operation batch for the entities remembered under the given key;
	 * a nested entry only increments the depth.
	 */
	void enterBatch(ThreadState state, Object target, boolean collection) {
		// Only the outermost entry takes the remembered entity map out of entityMaps; inner
		// entries just deepen the batch.
		OperationBatch batch = state.batch;
		if (batch.depth == 0) {
			Map<Object, Object> current = state.entityMaps.remove(target);
			batch.begin(contextImpl, current != null ? current.values() : null, collection);
		} else {
			batch.depth++;
		}
	}

	/** Drops the entities remembered under the given key */
	void forgetEntityMap(Object collection) {
		ThreadState state = currentState();
		state.entityMaps.remove(collection);
	}

	/** Remembers the entity (or the pending target) under the given key */
	void trackPending(ThreadState state, Object collection, Object entity) {
		PendingSpan pending = state.pending;
		// A null entity falls back to the pending target. The pending span is marked touched
		// either way, so completePending leaves it open. The identity map keeps each entity once
		// per key.
		if (entity == null) {
			entity = pending.target;
		}
		pending.touched = true;
		if (entity != null) {
			Map<Object, Map<Object, Object>> maps = state.entityMaps;
			Map<Object, Object> current = maps.get(collection);
			if (current == null) {
				current = new IdentityHashMap<Object, Object>();
				maps.put(collection, current);
			}
			current.put(entity, entity);
		}
	} // trackPending

	/** Leaves a nested batch level without recording anything */
	void leaveBatch(ThreadState state) {
		OperationBatch batch = state.batch;
		if (batch.depth > 0) {
			batch.depth--;
		}
	} // leaveBatch

	/** The batch execution method has ended */
	void endBatch(ThreadState state) {
		// Only the outermost exit shares out the batch; any failure goes to ErrorReporter instead
		// of reaching the intercepted code.
		try {
			OperationBatch batch = state.batch;
			if (batch.depth > 0) {
				batch.depth--;
			}
			if (batch.depth == 0) {
				PendingSpan pending = state.pending;
				Object target = pending.target;
				if (batch.entities != null && batch.entities.size() > 0) {
					batch.open(contextImpl);

					// Children and events are computed once, already divided by the entity count,
					// and added to every entity's span.
					Collection<Metric> children = copyChildren(batch);
					Collection<SecondaryEvent> events = contextImpl.isRecording() ? collectEvents(batch) : null;

					boolean residueMerged = false;
					for (Object entry : batch.entities) {
						// The first entity identical to the pending target sets residueMerged;
						// touched is cleared for each entity up to and including that one.
						boolean equal = entry == target;
						if (!residueMerged) {
							residueMerged = equal;
							pending.touched = false;
						}

						// Each entity's span leaves spansByKey here. When
						// contextImpl.isSuspended() is true, the span gets the shared children and
						// details. If it is not the target's span, it also gets a 1/n share of the
						// batch and is recorded as a clone.
						StatisticsSpan span = state.spansByKey.remove(entry);
						if (span != null && contextImpl.isSuspended()) {
							span.addChildren(children);
							span.addDetails(events);
							if (!equal) {
								span.addScaled(batch, 1.0 / batch.entities.size());
								recordSpan((StatisticsSpan)span.clone());
							}
						}
					}

					Metric residue = pending.span;
					if (residue != null) {
						// With 4 entities and the target among them, the factor is 1/4*3 = 0.75;
						// without the target, the pending span takes the whole batch (1.0).
						double factor = residueMerged ? 1.0 / batch.entities.size() * (batch.entities.size() - 1) : 1.0;
						residue.addScaled(batch, factor);
					}
				}
			}
		} catch (Throwable t) {
			ErrorReporter.handleError(t);
		}
	} // endBatch

	void recordSpan(StatisticsSpan span) {
		// Builds an indexed payload for the span's kind and attaches its details only while
		// recording. It clears the details so they are not attached twice, names the payload with
		// the bare operation name, and adds both the payload and the span to the context.
		BaseProbeEvent pe = (BaseProbeEvent)contextImpl.createIndexedPayload(span, span.index, null);
		if (contextImpl.isRecording()) {
			if (span.getDetails() != null) {
				pe.setSecondaryEvents(span.getDetails().toArray(EMPTY_EVENTS));
			}
		}
		span.clearDetails();
		pe.withDescriptor(contextImpl, span.getBareName());
		contextImpl.addChild(pe);
		contextImpl.recordEvent(span);
	} // recordSpan

	/**
	 * Divides each event's duration by the entity count in place, so with 3 entities a duration of
	 * 9 becomes 3.
	 */
	Collection<SecondaryEvent> collectEvents(OperationBatch batch) {
		Collection<SecondaryEvent> events = batch.getEvents();
		if (events != null) {
			for (SecondaryEvent e : events) {
				e.setDuration(e.getDuration() / batch.entities.size());
			}
		}
		return events;
	}

	Collection<Metric> copyChildren(OperationBatch batch) {
		Collection<Metric> children = batch.getChildren();
		if (children != null) {
			List<Metric> langs = new ArrayList<Metric>(children.size());

			for (Metric child : children) {
				Metric lang = new KeyedMetric(child);
				lang.close();
				// Each copy carries a 1/n share of the child's times; with 4 entities a real time
				// of 8 becomes 2. The count is kept.
				lang.addScaled(child, 1.0 / batch.entities.size());
				langs.add(lang);
			}
			children = langs;
		}
		return children;
	} // copyChildren

	void finishSession() {
		ThreadState state = currentState();
		SessionTracking s = state.sessions;
		// The span is recorded only when contextImpl.isSuspended() is true and the session is
		// inactive or flagged, with the metric detached in begin subtracted first; tracking is
		// cleared in every case.
		if (contextImpl.isSuspended() && s.span != null) {
			if (!s.active || s.flagged) {
				s.span.open(contextImpl);
				if (s.metric != null) {
					s.span.subtract(s.metric);
				}
				recordSpan(s.span);
			}
		}
		s.clear();
	} // finishSession

	void clearSession() {
		ThreadState state = currentState();
		SessionTracking s = state.sessions;
		s.clear();
	} // clearSession

	/**
	 * Opens the pending span; if nothing touched it, records it when suspended and removes the
	 * target's mapping. Returns false when the span was closed and true otherwise, including when
	 * there was none. The pending slot is emptied either way.
	 */
	boolean completePending(ThreadState state) {
		boolean closed = false;
		PendingSpan pending = state.pending;
		if (pending.span != null) {
			pending.span.open(contextImpl);
			if (!pending.touched) {
				if (contextImpl.isSuspended()) {
					recordSpan(pending.span);
				}
				if (pending.target != null) {
					state.spansByKey.remove(pending.target);
				}
				closed = true;
			}
		}
		pending.target = null;
		pending.span = null;
		return !closed;
	} // completePending

	public static class ThreadState {
		public SessionTracking sessions = new SessionTracking();
		public OperationBatch batch = new OperationBatch();
		public PendingSpan pending = new PendingSpan();
		public NameList<ValueSnapshot> snapshots = new NameList<ValueSnapshot>();
		public Map<Object, Map<Object, Object>> entityMaps = new IdentityMap<Object, Map<Object, Object>>();
		public Map<Object, ValueSnapshot> snapshotsByKey = new IdentityMap<Object, ValueSnapshot>();
		public Map<Object, StatisticsSpan> spansByKey = new IdentityMap<Object, StatisticsSpan>();

		private EntityHandler entityHandler;

		public EntityHandler entityHandler() {
			if (entityHandler == null) {
				entityHandler = new EntityHandler();
			}
			return entityHandler;
		}

		private AccessorFactory accessorFactory;

		public AccessorFactory accessorFactory() {
			if (accessorFactory == null) {
				accessorFactory = new AccessorFactory();
			}
			return accessorFactory;
		}

		private QueryHandler queryHandler;

		public QueryHandler queryHandler() {
			if (queryHandler == null) {
				queryHandler = new QueryHandler();
			}
			return queryHandler;
		}

		private OpenJpaDispatcher openJpaDispatcher;

		public OpenJpaDispatcher openJpaDispatcher() {
			if (openJpaDispatcher == null) {
				openJpaDispatcher = new OpenJpaDispatcher();
			}
			return openJpaDispatcher;
		}
	} // ThreadState

	/**
	 * One ThreadState per thread and recorder, created on the first get.
	 */
	private ThreadLocal<ThreadState> threadState = new ThreadLocal<ThreadState>() {
		protected ThreadState create() {
			return new ThreadState();
		}

		@Override
		protected ThreadState initialValue() {
			return create();
		}
	};

	private final boolean tracking;

	ThreadState currentState() {
		return threadState.get();
	}

	/**
	 * Drops the pending span without recording it, removes the target's mapping, and returns the
	 * state for further use.
	 */
	ThreadState resetCurrent() {
		ThreadState state = currentState();
		PendingSpan pending = state.pending;
		if (pending.target != null) {
			state.spansByKey.remove(pending.target);
		}
		pending.target = null;
		pending.span = null;
		return state;
	}

	public void beginSession() {
		// Starts session metric collection only when contextImpl.isSuspended() is true; endSession
		// makes no such check.
		if (contextImpl.isSuspended()) {
			ThreadState state = currentState();
			state.sessions.begin(contextImpl);
		}
	} // beginSession

	public void endSession() {
		ThreadState state = currentState();
		state.sessions.end(contextImpl);
	} // endSession

	void startSpan(ThreadState state, Object object, Object operation, int operationKind, boolean pushPending,
			boolean negate) {
		// The snapshot comes from a NamedMetric operation itself or from snapshotsByKey; with
		// neither, no span is started. The span is joined to the context, becomes pending with no
		// target when pushPending is set, and is mapped from object when object is not null.
		ValueSnapshot snapshot = null;
		if (operation instanceof NamedMetric) {
			snapshot = (NamedMetric)operation;
		} else if (operation != null) {
			snapshot = state.snapshotsByKey.get(operation);
		}
		if (snapshot != null) {
			// Other operations use their class name, so the span reads as the prefix plus the
			// fully qualified class name.
			String name = snapshot instanceof NamedMetric ? ((NamedMetric)snapshot).name : operation.getClass().getName();
			StatisticsSpan span = new StatisticsSpan(contextImpl, name, operationKind, snapshot);
			if (negate) {
				span.negateHitCount();
			}
			ErrorReporter.joinMetric(contextImpl, span);
			if (pushPending) {
				state.pending.assign(null, span);
			}
			if (object != null) {
				state.spansByKey.put(object, span);
			}
		}
	} // startSpan

	/**
	 * When the stack is empty or its top is null, falls back to a new scope from ErrorReporter;
	 * that scope is not pushed.
	 */
	ValueSnapshot snapshotOf(ThreadState state) {
		ValueSnapshot snapshot = currentSnapshot(state);
		if (snapshot == null) {
			snapshot = ErrorReporter.beginScope(contextImpl);
		}
		return snapshot;
	}

	/**
	 * Every call pushes exactly one entry, possibly null, so each push can be matched by one
	 * clearSnapshots pop; a target without its own snapshot inherits the current top.
	 */
	void pushSnapshot(ThreadState state, Object target) {
		NameList<ValueSnapshot> snapshots = state.snapshots;
		if (target instanceof ValueSnapshot) {
			snapshots.push((ValueSnapshot)target);
		} else {
			ValueSnapshot snapshot = state.snapshotsByKey.get(target);
			if (snapshot == null && !snapshots.isEmpty()) {
				snapshot = snapshots.peek();
			}
			snapshots.push(snapshot);
		}
	}

	void clearSnapshots() {
		ThreadState state = currentState();
		NameList<ValueSnapshot> snapshots = state.snapshots;
		// Pops one level; an empty stack is left as it is.
		if (!snapshots.isEmpty()) {
			snapshots.pop();
		}
	}

	public ValueSnapshot currentSnapshot(ThreadState state) {
		NameList<ValueSnapshot> container = state.snapshots;
		// Returns the top of the stack, or null when the stack is empty; a pushed null also yields
		// null.
		if (!container.isEmpty()) {
			return container.peek();
		} else {
			return null;
		}
	} // currentSnapshot
} // StatementRecorder
