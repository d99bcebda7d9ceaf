/*
 * Calls the native method b and prints, then swallows, any Throwable it raises, including an
 * UnsatisfiedLinkError.
 */
package com.torrenex.agent.base.util;

class NativeLoader {
	private static void loadQuietly() {
		try {
			b();
		} catch (final Throwable t) {
			t.printStackTrace();
		}
	}

	private static native void b();
}
