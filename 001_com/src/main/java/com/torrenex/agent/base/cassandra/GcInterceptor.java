package com.torrenex.agent.base.cassandra;

import com.torrenex.agent.base.AgentBootstrap;
import com.torrenex.agent.base.flags.BaseInterceptor;
import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.base.util.InterceptionDefinition;

/**
 * Marks each explicit garbage collection (Runtime.gc, which System.gc calls) in the recorded
 * data. It has no probe context of its own.
 */
public class GcInterceptor extends BaseInterceptor {

	public GcInterceptor() {
		super(true);
	}

	@Override
	public InterceptionMethod[] getInterceptionMethods() {
		return new InterceptionMethod[] {
				new InterceptionDefinition("java/lang/Runtime", "gc", "()V", 8512).setTargetMethodName("gc")
		};
	}

	public void gcEnter(Class cls, Object runtime) {
		AgentBootstrap.sendMarker("Explicit GC");
	}
}
