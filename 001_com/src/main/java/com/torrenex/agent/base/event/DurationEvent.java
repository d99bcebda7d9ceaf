/*
 * A duration event that can carry a ControlObject, whose control id becomes size() and so the
 * count field in the serialized form. The record methods look up that object for the current
 * thread's context and reset duration to 0. setFromMetric overwrites the core fields from a
 * Metric.
 */
package com.torrenex.agent.base.event;

import com.torrenex.agent.base.ThreadContext;
import com.torrenex.agent.base.flags.ErrorReporter;
import com.torrenex.agent.base.interception2.ProbeContext;
import com.torrenex.agent.base.metrics.Metric;
import com.torrenex.agent.base.metrics.ValueMetric;
import com.torrenex.agent.base.calltree.ControlObject;

public class DurationEvent extends BaseProbeEvent {
	public DurationEvent childEvent;
	public DurationEvent parentEvent;
    private ControlObject extraData;

    public DurationEvent() {
    }

    /**
     * Stores whatever the lookup returns; a null result makes size() report 0.
     */
    public void recordValue(final ProbeContext context, final Object value) {
        setExtraData(context.lookupValue(ThreadContext.getCurrent(), new ValueMetric(value, null, 0), false, false));
        duration = 0;
    }

    public DurationEvent recordNamedValue(final ProbeContext context, final String name) {
        setExtraData(context.lookupValue(ThreadContext.getCurrent(), new ValueMetric(context, name, null, 0), false, false));
        duration = 0;
        return this;
    }

    /**
     * Reuses event fields for metric data: hit count goes into callTreeId, metric time into
     * threadId, and the kind-4 time into duration.
     */
    public DurationEvent setFromMetric(final Metric metric) {
   		descriptor = metric.getKeyObject();
   		callTreeId = metric.getHitCount();
   		threadId = metric.getTime();
   		startTime = metric.getTimestamp();
   		duration = metric.getTimeOfKind(4);
   		return this;
   	}

    /**
     * The argument is passed to BaseProbeEvent as the event type.
     */
    public DurationEvent(final int protocolVersion) {
        super(protocolVersion);
    }

    public ControlObject getExtraData() {
        return extraData;
    }

    public void setExtraData(final ControlObject extraData) {
        this.extraData = extraData;
    }

    @Override
    public int size() {
        return extraData == null ? 0 : extraData.getControlId();
    }
}
