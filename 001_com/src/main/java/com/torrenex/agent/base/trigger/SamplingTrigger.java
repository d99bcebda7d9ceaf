package com.torrenex.agent.base.trigger;

import com.torrenex.agent.base.AgentBootstrap;
import com.torrenex.agent.base.trigger.xml.ConfigNode;

import java.io.IOException;

/**
 * This class allows to enable sampling when a certain event takes place.
 */
public class SamplingTrigger extends Trigger {
	/**
	 * Constructor used by loading from the config.
	 * 
	 * @param definition The trigger definition read from the parameters.
	 * 
	 * @throws IOException if an I/O error occurs.
	 */
	public SamplingTrigger(ConfigNode definition) throws IOException {
		super(definition);
		// Applies the initial state; sampling is only ever switched on here, never off.
		onStateChanged(isActive());
	}

	@Override
	protected void onStateChanged(boolean enabled) {
		// Tests isActive rather than the parameter, so the registry's global switch also applies.
		if (isActive()) {
			AgentBootstrap.setSamplingEnabled(true);
		}
	}
	
	@Override
	protected boolean isRepeatable() {
		return true;
	}
}
