/*
 * Pairs each policy event type with a form key and serializable getter and setter lambdas for the
 * matching boolean flag on a PolicyTrigger. A form can then build and bind one checkbox per
 * constant just by looping over values(). The key and event type supply the field's name and
 * caption, and the two lambdas move the checkbox value to and from the trigger.
 */
package com.torrenex.web.config.recording.form;

import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.data.config.triggers.PolicyTrigger;
import com.vaadin.data.ValueProvider;
import com.vaadin.server.Setter;

import java.io.Serializable;

public enum PolicyEventField {
	/**
	 * The intersection cast with Serializable makes the compiler emit a serializable lambda;
	 * without it the lambda would implement only ValueProvider or Setter.
	 */
	NORMAL(PolicyEventType.NORMAL, PolicyTriggerForm.NORMAL_KEY, (ValueProvider<PolicyTrigger, Boolean> & Serializable)p->p.isNormal(),
		(Setter<PolicyTrigger, Boolean> & Serializable)(p,v)->p.setNormal(v)),
	SLOW(PolicyEventType.SLOW, PolicyTriggerForm.SLOW_KEY, (ValueProvider<PolicyTrigger, Boolean> & Serializable)p->p.isSlow(), 
		(Setter<PolicyTrigger, Boolean> & Serializable)(p,v)->p.setSlow(v)),
	VERY_SLOW(PolicyEventType.VERY_SLOW, PolicyTriggerForm.VERY_SLOW_KEY, (ValueProvider<PolicyTrigger, Boolean> & Serializable)p->p.isVerySlow(),
		(Setter<PolicyTrigger, Boolean> & Serializable)(p,v)->p.setVerySlow(v)),
	OVERDUE(PolicyEventType.OVERDUE, PolicyTriggerForm.OVERDUE_KEY, (ValueProvider<PolicyTrigger, Boolean> & Serializable)p->p.isOverdue(),
		(Setter<PolicyTrigger, Boolean> & Serializable)(p,v)->p.setOverdue(v)),
	ERROR(PolicyEventType.ERROR, PolicyTriggerForm.ERROR_KEY, (ValueProvider<PolicyTrigger, Boolean> & Serializable)p->p.isError(),
		(Setter<PolicyTrigger, Boolean> & Serializable)(p,v)->p.setError(v));

	private PolicyEventType eventType;
	private String key;
	/**
	 * Only the accessors are final; eventType and key are also set only in the constructor.
	 */
	private final ValueProvider<PolicyTrigger, Boolean> valueProvider;
	private final Setter<PolicyTrigger, Boolean> setter;

	PolicyEventField(PolicyEventType eventType, String key, ValueProvider<PolicyTrigger, Boolean> valueProvider,
			Setter<PolicyTrigger, Boolean> setter) {
		this.eventType = eventType;
		this.key = key;
		this.valueProvider = valueProvider;
		this.setter = setter;
	}

	public PolicyEventType getEventType() {
		return eventType;
	}

	public String getKey() {
		return key;
	}

	public ValueProvider<PolicyTrigger, Boolean> getValueProvider() {
		return valueProvider;
	}

	public Setter<PolicyTrigger, Boolean> getSetter() {
		return setter;
	}
	
	/**
	 * A constant prints as its event type's text, not as its enum name.
	 */
	@Override
	public String toString() {
		return eventType.toString();
	}
}
