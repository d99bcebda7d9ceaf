package com.torrenex.agent.base.trigger;

import com.torrenex.agent.base.trigger.xml.ConfigNode;

import java.io.IOException;

/**
 * This trigger runs its actions once when it is created, unless it is
 * created at boot time.
 */
public class OnceTrigger extends Trigger {
	/**
	 * Constructor used by loading from the config.
	 * 
	 * @param definition
	 *            The trigger definition read from the parameters.
	 * 
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	public OnceTrigger(ConfigNode definition, boolean boot) throws IOException {
		super(definition);
		// Actions run immediately only outside boot and only while both this trigger and the
		// registry are enabled.
		if (!boot && isActive()) {
			TriggerRegistry.runActionsNow(getActions());
		}
	}

	@Override
	protected void onStateChanged(boolean enabled) {
	}
}
