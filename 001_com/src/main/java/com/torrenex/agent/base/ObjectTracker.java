package com.torrenex.agent.base;

/**
 * Holds whether object tracking is on; {@link CallAgent} sets it with the native flag.
 */
public class ObjectTracker {

	public static volatile boolean tracking;

	/**
	 * Turns tracking off until the flag is applied again.
	 */
	static void suspendTracking() {
		tracking = false;
	}
}
