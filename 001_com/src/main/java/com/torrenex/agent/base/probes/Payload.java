package com.torrenex.agent.base.probes;

import com.torrenex.agent.base.interception2.ProbeContext;
import com.torrenex.agent.base.metrics.ValueMetric;

/**
 * Call tree payload of a custom, embedded or script probe: a named metric of the probe's hook id
 * that also carries the ordinal of its event type and the control object it belongs to.
 */
public class Payload extends ValueMetric {
	private int eventOrdinal;
	private Object value2;

	public Payload(ProbeContext ctx, String name, int kind) {
		super(ctx, name, null, kind);
	}

	private Payload(int kind, int eventOrdinal, Object value2) {
		super(null, null, kind);
		this.eventOrdinal = eventOrdinal;
		this.value2 = value2;
	}

	/**
	 * An unnamed payload for the given event type and control object; it gets its name later
	 * through setName or attach.
	 */
	public static Payload create(int kind, Enum<?> aspect, Object value) {
		return new Payload(kind, ordinalOf(aspect), value);
	}

	/** The ordinal of an event type; 0 without one. */
	public static int ordinalOf(Enum<?> aspect) {
		return aspect == null ? 0 : aspect.ordinal();
	}

	public int getEventOrdinal() {
		return eventOrdinal;
	}

	public Object getEventValue() {
		return value2;
	}

	public void setEvent(int eventOrdinal, Object value2) {
		this.eventOrdinal = eventOrdinal;
		this.value2 = value2;
	}

	public void setName(ProbeContext ctx, String name) {
		bind(ctx, name);
	}

	/** Resolves the current name again in the recorder of the given context. */
	public void attach(ProbeContext ctx) {
		bind(ctx, getName());
	}

	public Payload copy() {
		return (Payload)clone();
	}
}
