package com.torrenex.agent.base.cassandra;

import com.torrenex.agent.base.LockTracker;
import com.torrenex.agent.base.flags.BaseInterceptor;
import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.base.util.InterceptionDefinition;

/**
 * Marks a thread as waiting while it blocks on a file lock, the way ThreadInterceptor does for
 * native sleeps, so the wait is not counted as running time. It has no probe context of its own.
 */
public class FileInterceptor extends BaseInterceptor {

	public FileInterceptor() {
		super(true);
	}

	@Override
	public InterceptionMethod[] getInterceptionMethods() {
		return new InterceptionMethod[] {
				new InterceptionDefinition("java/nio/channels/FileChannel", "lock", "(JJZ)Ljava/nio/channels/FileLock;", 16640)
						.setTargetMethodName("lock")
		};
	}

	public void lockEnter(Class cls, Object channel) {
		LockTracker.setActive(true);
	}

	public void lockExit(Class cls) {
		LockTracker.setActive(false);
	}

	public void lockException(Throwable thrown, Class cls) {
		lockExit(cls);
	}
}
