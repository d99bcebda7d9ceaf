package com.torrenex.agent.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

/**
 * Creates threads with configured name prefixes, daemon status and priority.
 * 
 */
public class NamedThreadFactory implements ThreadFactory {
	private final ThreadGroup group;
	private final AtomicInteger threadNumber = new AtomicInteger(1);
	protected final String namePrefix;
	private final boolean daemon;
	private final int priority;

	/**
	 * Creates a new instance that puts all threads into a common thread group named after the namePrefix, whose parent
	 * is the security manager's thread group or, without a security manager, the current thread's group.
	 * 
	 * @param namePrefix the thread name prefix
	 * @param daemon whether the threads are daemons
	 * @param priority the priority of the threads
	 */
	public NamedThreadFactory(String namePrefix, boolean daemon, int priority) {
		this(
				namePrefix,
				daemon,
				priority,
				System.getSecurityManager() != null ? System.getSecurityManager().getThreadGroup() : Thread.currentThread().getThreadGroup());
	}

	/**
	 * Creates a new instance that puts all threads into a common thread group named after the namePrefix with the given
	 * group as parent.
	 * 
	 * @param namePrefix the thread name prefix
	 * @param daemon whether the threads are daemons
	 * @param priority the priority of the threads
	 * @param groupParent the parent thread group
	 */
	public NamedThreadFactory(String namePrefix, boolean daemon, int priority, ThreadGroup groupParent) {
		this.daemon = daemon;
		this.priority = priority;
		// All threads of this factory share one new group named after the prefix, under the given
		// parent group.
		this.group = new ThreadGroup(groupParent, namePrefix);
		this.namePrefix = namePrefix + "-thread-";
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.util.concurrent.ThreadFactory#newThread(java.lang.Runnable)
	 */
	@Override
	public Thread newThread(@NotNull Runnable r) {
		// A stack size of 0 asks the VM for its default; the name is only a placeholder until
		// nameThread sets it.
		Thread t = new Thread(group, r, namePrefix, 0);
		nameThread(t);
		t.setDaemon(daemon);
		t.setPriority(priority);
		return t;
	}

	/**
	 * Creates a unique next number and appends it to the thread's name.
	 * 
	 * @param t the thread
	 */
	public void nameThread(Thread t) {
		// Numbers start at 1 and come from an atomic counter, so names stay unique even when
		// threads are created concurrently.
		t.setName(namePrefix + threadNumber.getAndIncrement());
	}
}
