/*
 * Adapts the JVM's ClassFileTransformer callbacks to a ByteCodeTransformer delegate and passes
 * every argument through unchanged. The callback without a module hands the delegate a null
 * module, so delegates must accept null there.
 */
package com.torrenex.agent.instrument;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

public class AgentClassFileTransformer implements ClassFileTransformer {
	private final ByteCodeTransformer delegate;

	public AgentClassFileTransformer(ByteCodeTransformer delegate) {
		super();
		this.delegate = delegate;
	}

	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
		return delegate.transform(null, loader, className, classBeingRedefined, protectionDomain, classfileBuffer);
	}

	/**
	 * Module-aware variant: the Module is passed on as a plain Object, so the delegate's signature
	 * does not depend on the module API.
	 */
	public byte[] transform(Module module, ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
		return delegate.transform(module, loader, className, classBeingRedefined, protectionDomain, classfileBuffer);
	}

}
