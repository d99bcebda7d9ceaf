/*
 * Hooks thread-related calls and passes their data to the agent bootstrap. Entry and exit hooks
 * switch lock tracking on and off, thread names are passed through, and on thread start a
 * local-tracking marker is recorded for the current thread. The thread-name filter applies only on
 * macOS, which is decided once at construction.
 */
package com.torrenex.agent.base.interceptor;

import com.torrenex.agent.base.AgentBootstrap;
import com.torrenex.agent.base.LockTracker;
import com.torrenex.agent.base.PlatformInfo;
import com.torrenex.agent.base.ThreadContext;
import com.torrenex.agent.base.flags.BaseInterceptor;
import com.torrenex.agent.base.flags.ErrorReporter;
import com.torrenex.agent.base.flags.MetricId;
import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.base.support.Hook;
import com.torrenex.agent.base.support.Hooks;
import com.torrenex.agent.base.support.JvmType;
import com.torrenex.agent.base.util.InterceptionDefinition;

@Hooks(value = { 
		@Hook(name = "setName", priority = 6144, parameterTypes = JvmType.OBJECT, returnType = JvmType.VOID),
		@Hook(name = "sleep", returnType = JvmType.VOID), 
		@Hook(name = "start", priority = 6144)
})
public class ThreadInterceptor extends RecordingInterceptor {
	private final boolean trackingEnabled;

	public ThreadInterceptor() {
		super(true);
		// True only on macOS, and it gates the name filter in recordThreadName.
		this.trackingEnabled = PlatformInfo.isMacOs();
	}

	public InterceptionMethod[] getInterceptionMethods() {
		return new InterceptionMethod[] {
				new InterceptionDefinition("org/eclipse/swt/widgets/Display", "sleep", "()Z",
						16640).setTargetMethodName("nativeSleep"),
				new InterceptionDefinition("sun/nio/fs/LinuxWatchService$Poller", "run", "()V",
						16640).setTargetMethodName("nativeSleep")
		};
	}

	public void enableTracking(Class clzz, Object params) {
		LockTracker.setActive(true);
	}

	public void disableTracking(Class clzz) {
		LockTracker.setActive(false);
	}

	// Takes the same path as a normal exit, so the tracker is switched off even when the hooked
	// call throws.
	public void disableTrackingOnError(Throwable thrown, Class clzz) {
		disableTracking(clzz);
	}

	public void setHookLevel(Class clzz, Object params) {
		AgentBootstrap.setProtocolMode(2);
	}

	@Override
	public BaseInterceptor tracking(boolean classTreeEnabled, boolean[] probes, int flags) {
		AgentBootstrap.updateTracking(classTreeEnabled);
		return super.tracking(classTreeEnabled, probes, flags);
	}

	public void shutdownHooks(Class clzz) {
		AgentBootstrap.startSamplerNative();
	}

	// Off macOS every call passes through, even with a null thread. On macOS a null thread is
	// skipped; for example, a thread in group "system" is skipped, while one whose group is null
	// passes.
	public void recordThreadName(Class clzz, Thread thread, String name) {
		// on macOS, system group threads and AppKit threads are left out
		if (!trackingEnabled || (thread != null 
				&& (thread.getThreadGroup() == null || !"system".equals(thread.getThreadGroup().getName())) 
				&& (thread.getName() == null || !thread.getName().startsWith("AppKit")))) {
			AgentBootstrap.setThreadName(thread, name);
		}
	}

	// Without local tracking, or when createMarker returns 0, startThread gets probe 0 and null
	// data. Otherwise the probe is encoded with a zero time.
	public void sampleLocalContext(Class clzz, Object tree) {
		String data = null;
		int probe = 0;
		if (isLocalTracking()) {
			probe = ErrorReporter.createMarker(ThreadContext.getCurrent().threadId, true, false, false, false, true);
			if (probe != 0) {
				data = MetricId.encode(probe, 0L, 1);
			}
		}
		AgentBootstrap.startThread(tree, probe, data);
	}
}
