package com.torrenex.agent.base.util;

/**
 * A value with a machine readable number.
 */
public interface Counted {
	int count();
}
