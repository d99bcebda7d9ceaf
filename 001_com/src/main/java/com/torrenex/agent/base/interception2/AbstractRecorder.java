/*
 * Base for recorders that gather metrics and spans for one probe. It holds the probe object, its
 * descriptor and its owning ProbeContext, and declares the operations that ProbeContext forwards:
 * recording, starting, finishing and completing events, looking up per-object control entries, and
 * reporting whether recording is suspended, enabled or profiling. Only descriptor lookup by name
 * and the optional argument-column cache are implemented here; subclasses provide everything else.
 */
package com.torrenex.agent.base.interception2;

import com.torrenex.agent.base.flags.Descriptor;
import com.torrenex.agent.base.flags.ErrorReporter;

import com.torrenex.agent.base.AgentBridge;
import com.torrenex.agent.base.interception.MetaDataAware;
import com.torrenex.agent.base.flags.ClassRegistry;
import com.torrenex.agent.base.calltree.ColumnDescriptor;
import com.torrenex.agent.base.calltree.ControlObject;
import com.torrenex.agent.base.calltree.ProbeDescriptor;
import com.torrenex.agent.base.event.DurationEvent;
import com.torrenex.agent.base.metrics.Metric;
import com.torrenex.agent.base.interceptor.InterceptorRecorder;
import com.torrenex.agent.base.util.collections.primitive.Cache;

public abstract class AbstractRecorder implements InterceptorRecorder {

	protected MetaDataAware probe;
	protected ProbeDescriptor metaData;
	protected ProbeContext owner;
	protected Cache<ColumnDescriptor[]> argumentCache;
	
	/**
	 * Subclasses built reflectively by ProbeContext receive the owning context before that context
	 * has finished its constructor.
	 */
	protected AbstractRecorder(MetaDataAware probe, ProbeDescriptor metaData, ProbeContext owner) {
		this.probe = probe;
		this.metaData = metaData;
		this.owner = owner;
		// argumentCache stays null unless a descriptor exists and its probes-by-index cache is
		// non-empty, so subclasses must check it for null before use.
		if (metaData != null && metaData.getProbesByIndex() != null && metaData.getProbesByIndex().size() > 0) {
			argumentCache = metaData.getProbesByIndex();
		}
	}

	public abstract void recordEvent(AgentBridge ar, Metric event);
	
	public abstract void addEvent(Metric event);

	public abstract void completeSpan(DurationEvent event, int arg);
	
	public abstract void discardValue(Object valueId);

	/**
	 * ProbeContext passes updateBase true for entry spans and returnLast true for exit spans; its
	 * quiet lookups pass false for all three flags.
	 */
	public abstract ControlObject lookupValue(AgentBridge ar, Object obj,
			boolean updateBase, boolean returnLast, boolean makeLast);

	public abstract ControlObject lookupValue(Object obj, Object planId,
			boolean updateBase, boolean returnLast);

	public abstract boolean isSuspended();

	public abstract boolean isRecording();

	public abstract boolean isProfiling();

	public abstract ClassRegistry getStatistics();

    public abstract Object resolveValue(Object event);

	public abstract void startEvent(Metric event);
	
	public abstract void finishEvent(Metric event);

    public abstract void updateEvent(Metric event);
	
    public abstract void removeEvent(Metric event);

	public abstract void registerEvent(Metric event);

	/**
	 * The descriptor the agent keeps for a metric or event name.
	 */
	public Descriptor resolveKey(String name) {
		// The static ErrorReporter.descriptorFor gives the result, so it does not depend on any
		// recorder state.
		return ErrorReporter.descriptorFor(name);
	}

	/**
	 * Whether this recorder takes events at all.
	 */
	public abstract boolean isEnabled();
}
