/*
 * Reduces the three supported trace annotations to one set of flags, so later checks need not care
 * which annotation was used. Each branch copies the hook location and either reads or fixes the
 * phase, the deferred flag, the payload flag, the split-call flag and whether results may be
 * recorded. Any other annotation type is rejected with IllegalArgumentException.
 */
package com.torrenex.agent.base.interception.params;

import com.torrenex.agent.base.annotations.trace.EventType;
import com.torrenex.agent.base.annotations.trace.Instrumentation;
import com.torrenex.agent.base.annotations.trace.Intercepted;
import com.torrenex.agent.base.annotations.trace.Location;
import com.torrenex.agent.base.annotations.trace.Observed;

import java.lang.annotation.Annotation;

public class AnnotationInfo {
	private final Annotation annotation;
	private final Location hook;
	private final EventType phase;
	private final boolean deferred;
	private final boolean hasPayload;
	private final boolean splitCall;
	private final boolean payloadsAllowed;

	public AnnotationInfo(Annotation annotation) {
		this.annotation = annotation;
		// Instrumentation always carries payloads and is never split.
		if (annotation instanceof Instrumentation) {
			Instrumentation annotation2 = (Instrumentation) annotation;
			this.hook = annotation2.location();
			// For Instrumentation and Observed, splitCall comes from recordArguments; for
			// Intercepted it comes from enabled.
			this.splitCall = annotation2.recordArguments();
			this.payloadsAllowed = annotation2.recordResult();
			this.phase = annotation2.type();
			this.deferred = false;
			this.hasPayload = true;
		} else if (annotation instanceof Observed) {
			Observed annotation2 = (Observed) annotation;
			this.hook = annotation2.location();
			this.splitCall = annotation2.recordArguments();
			this.payloadsAllowed = annotation2.recordResult();
			// Observed has no type element, so it is treated as ENTER and deferred, and it carries
			// payloads only when enabled.
			this.phase = EventType.ENTER;
			this.deferred = true;
			this.hasPayload = annotation2.enabled();
		} else if (annotation instanceof Intercepted) {
			Intercepted annotation2 = (Intercepted) annotation;
			this.hook = annotation2.location();
			this.splitCall = annotation2.enabled();
			// Intercepted never allows results or payloads, so TelemetryMethod accepts only a void
			// return for it.
			this.payloadsAllowed = false;
			this.phase = annotation2.type();
			this.deferred = false;
			this.hasPayload = false;
		} else {
			throw new IllegalArgumentException("unknown annotation type " + annotation.annotationType());
		}
	}

	public EventType getPhase() {
		return phase;
	}

	public Location getHook() {
		return hook;
	}

	public boolean isDeferred() {
		return deferred;
	}

	public boolean hasPayload() {
		return hasPayload;
	}

	public boolean isSplitCall() {
		return splitCall;
	}

	public boolean isPayloadsAllowed() {
		return payloadsAllowed;
	}
	
	public String getAnnotationName() {
		// Simple name of the annotation interface, used in error messages.
		return annotation.annotationType().getSimpleName();
	} 
}
