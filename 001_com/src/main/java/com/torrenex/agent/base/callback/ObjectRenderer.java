package com.torrenex.agent.base.callback;

import com.torrenex.agent.base.api.probe.ValueAggregator;

/**
 * Callback that renders an object as a string and may throw.
 */
public interface ObjectRenderer {
	/**
	 * Render an object.
	 *
	 * @param varAggregator The variable registry.
	 * @param arg The object to render.
	 * 
	 * @return The string representation.
	 */
	String render(ValueAggregator varAggregator, Object arg) throws Exception;
}
