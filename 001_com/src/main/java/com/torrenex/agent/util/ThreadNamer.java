/*
 * Names threads as the prefix plus a number, reusing the lowest number whose earlier thread has
 * terminated or been collected, so numbers stay small as threads come and go. Slots are weak
 * references, changed only under the list's lock.
 */
package com.torrenex.agent.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.concurrent.GuardedBy;

public class ThreadNamer extends NamedThreadFactory {

	@GuardedBy("currentThreads")
	private final List<WeakReference<Thread>> threads = new ArrayList<WeakReference<Thread>>();

	public ThreadNamer(String namePrefix, boolean daemon, int priority, ThreadGroup group) {
		super(namePrefix, daemon, priority, group);
	}

	@Override
	public void nameThread(Thread thread) {
		synchronized (threads) {
			int i = 0;
			for (; i < threads.size(); ++i) {
				WeakReference<Thread> ref = threads.get(i);
				Thread existingThread = ref.get();
				// The first dead slot is reused: with threads 1 and 3 alive and 2 ended, the new
				// thread becomes number 2.
				if (existingThread == null || existingThread.getState() == Thread.State.TERMINATED) {
					break;
				}
			}
			if (i == threads.size()) {
				threads.add(new WeakReference<Thread>(thread));
			} else {
				threads.set(i, new WeakReference<Thread>(thread));
			}
			thread.setName(namePrefix + (i + 1));
		}
	}
}
