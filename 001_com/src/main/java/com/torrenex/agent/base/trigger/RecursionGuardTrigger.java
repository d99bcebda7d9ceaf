package com.torrenex.agent.base.trigger;

import com.torrenex.agent.base.trigger.xml.ConfigNode;

import java.io.IOException;

/**
 * Trigger that passes its enabled state on to an action dispatcher.
 */
public class RecursionGuardTrigger extends Trigger {
	public static final boolean ENABLED = true;
	private ActionDispatcher guard;

	public RecursionGuardTrigger(ConfigNode definition) throws IOException {
		super(definition);
		boolean ignoreRecursiveCalls = getBooleanOption(definition, "ignoreRecursiveCalls", true);
		guard = new ActionDispatcher(getActions(), ignoreRecursiveCalls);
		// Pushes the initial state to the dispatcher so a trigger configured as disabled also
		// disables its guard.
		onStateChanged(isActive()); // if we are disabled
	}

	/**
	 * Does not call the config constructor; setEnabled runs onStateChanged and needs guard already
	 * assigned.
	 */
	public RecursionGuardTrigger(ActionDispatcher actionGuard) {
		guard = actionGuard;
		setEnabled(ENABLED);
	}

	@Override
	protected void onStateChanged(boolean enabled) {
		guard.setEnabled(enabled);
	}

	/**
	 * Returns the actual guard instance.
	 * 
	 * @return The actual guard instance.
	 */
	public ActionDispatcher getGuard() {
		return guard;
	}
}
