package com.torrenex.agent.interception;

import com.torrenex.agent.base.util.InterceptionDefinition;

/**
 * A probe interception registered with the class transformer, kept with the definition it was
 * made from so that it can be unregistered.
 */
public class RegisteredInterception {
	private final InterceptionDefinition definition;
	private final ProbeInterception interception;

	public RegisteredInterception(InterceptionDefinition definition, ProbeInterception interception) {
		this.definition = definition;
		this.interception = interception;
	}

	public InterceptionDefinition getDefinition() {
		return definition;
	}

	public ProbeInterception getInterception() {
		return interception;
	}
}
