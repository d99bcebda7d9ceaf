package com.torrenex.agent.base.util.reflect;

/**
 * Checks whether certain objects are of a specific class.
 */
public class ClassMatcher {

	public final Class<?> type;

	public ClassMatcher(Class type) {
		this.type = type;
	}

	public boolean matches(Object obj) {
		// A null type never matches anything.
		return type != null && type.isInstance(obj);
	}

	public boolean isAssignableFromClass(Class cls) {
		// A null type never matches anything.
		return type != null && type.isAssignableFrom(cls);
	}

}
