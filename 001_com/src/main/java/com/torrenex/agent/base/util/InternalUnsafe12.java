package com.torrenex.agent.base.util;

/**
 * {@link InternalUnsafe} for Java 12 and later, where <code>getObject</code> is named
 * <code>getReference</code>.
 */
public class InternalUnsafe12 extends InternalUnsafe {

	public InternalUnsafe12(Object unsafe) throws NoSuchMethodException {
		super(unsafe, "getReference");
	}
}
