package com.torrenex.agent.base.callback;

import com.torrenex.agent.base.api.probe.ValueAggregator;

/**
 * Receives script errors; an implementation may rethrow to propagate the failure.
 */
public interface ErrorHandler2 {
	/**
	 * Callback for reporting a script error.
	 * @param context The script context.
	 * @param throwable The underlying throwable. 
	 * @throws Exception To rethrow.
	 */
	void onError(ValueAggregator context, Throwable throwable) throws Exception;
}
