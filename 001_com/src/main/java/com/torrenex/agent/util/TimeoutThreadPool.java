package com.torrenex.agent.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A {@link ThreadPoolExecutor} that allows timeouts of the background threads when no work is scheduled for a given
 * timespan, down to 0 core threads.
 * 
 */
public class TimeoutThreadPool extends ThreadPoolExecutor {

	/**
	 * Initializes the instance.
	 * 
	 * @param maxThreads the maximum number of threads to allow in the pool.
	 * @param timeout the time a thread may be idle before it gets destroyed, in the given time unit.
	 * @param timeUnit the unit of the timeout
	 * @param threadFactory the factory creating the threads
	 */
	public TimeoutThreadPool(int maxThreads, long timeout, TimeUnit timeUnit, ThreadFactory threadFactory) {
		// Core size equals max size because with an unbounded queue the pool never grows past the
		// core size.
		super(maxThreads, maxThreads, timeout, timeUnit, new LinkedBlockingQueue<Runnable>(), threadFactory);
		// Lets even core threads end after the idle timeout, so an idle pool shrinks to zero
		// threads.
		allowCoreThreadTimeOut(true);
	}
}
