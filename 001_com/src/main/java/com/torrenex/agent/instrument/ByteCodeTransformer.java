/*
 * Rewrites one class's bytes; the module is typed as Object and may be null.
 */
package com.torrenex.agent.instrument;

import java.security.ProtectionDomain;

public interface ByteCodeTransformer {
	byte[] transform(Object module, ClassLoader classLoader, String internalClassName, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer);
}
