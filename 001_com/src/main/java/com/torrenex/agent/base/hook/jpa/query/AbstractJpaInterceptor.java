/*
 * Base for JPA interceptors that share one StatementRecorder. The constructor hands the recorder's
 * tracking flag to the base class, and state() gives subclasses the recorder's per-thread state.
 * getInterceptionMethods joins the primary and secondary methods unless primaryOnly is set.
 */
package com.torrenex.agent.base.hook.jpa.query;

import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.base.flags.BaseInterceptor;

abstract public class AbstractJpaInterceptor extends BaseInterceptor {

	protected final StatementRecorder recorder;
	/** When set, only the primary methods are intercepted */
	protected final boolean primaryOnly;

	public abstract InterceptionMethod[] primaryMethods();

	public abstract InterceptionMethod[] secondaryMethods();

	public AbstractJpaInterceptor(StatementRecorder recorder, boolean primaryOnly) {
		super(recorder.isTracking());
		this.recorder = recorder;
		this.primaryOnly = primaryOnly;
	}

	protected StatementRecorder.ThreadState state() {
		return recorder.currentState();
	}

	public final InterceptionMethod[] getInterceptionMethods() {
		InterceptionMethod[] methods = primaryMethods();
		// With primaryOnly false, 3 primary and 2 secondary methods give a new 5-element array
		// with the primaries first; otherwise the primary array itself is returned.
		if (!primaryOnly) {
			InterceptionMethod[] subs = secondaryMethods();
			int length = methods.length + subs.length;
			InterceptionMethod[] all = new InterceptionMethod[length];
			System.arraycopy(methods, 0, all, 0, methods.length);
			System.arraycopy(subs, 0, all, methods.length, subs.length);
			return all;
		} else {
			return methods;
		}
	} // getInterceptionMethods

}
