package com.torrenex.agent.base.util;

import com.torrenex.agent.base.mbean.MBeanRegistry;

/**
 * Looks for MBean servers that the application creates after the start, at growing intervals.
 */
public class ServerRegistry {

	/**
	 * The longest interval between two searches, in seconds.
	 */
	static final int MAX_BACKOFF = 64;

	private static int elapsed;

	/**
	 * Called once a second. Once <code>backoff</code> seconds have passed since the last search,
	 * registers all MBean servers and doubles the interval, up to {@link #MAX_BACKOFF}.
	 *
	 * @return the interval in seconds until the next search
	 */
	public static synchronized int nextBackoff(int backoff) {
		if (++elapsed < backoff) {
			return backoff;
		}
		elapsed = 0;
		MBeanRegistry.registerAllServers();
		return Math.min(backoff * 2, MAX_BACKOFF);
	}
}
