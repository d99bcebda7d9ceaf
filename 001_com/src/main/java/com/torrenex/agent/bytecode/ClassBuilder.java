package com.torrenex.agent.bytecode;

import org.objectweb.asm.ClassWriter;

/**
 * Builds a class file with ASM.
 */
public class ClassBuilder extends ClassWriter {

	/**
	 * @param flags the {@link ClassWriter} flags, e.g. 1 to compute the maximum stack and locals
	 */
	public ClassBuilder(int flags) {
		super(flags);
	}

	public void header(int version, int access, String name, String signature, String superName, String[] interfaces) {
		visit(version, access, name, signature, superName, interfaces);
	}

	public void addField(int access, String name, String descriptor, String signature, Object value) {
		visitField(access, name, descriptor, signature, value).visitEnd();
	}

	public MethodBuilder addMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
		return new MethodBuilder(visitMethod(access, name, descriptor, signature, exceptions), access, name, descriptor);
	}

	public void finish() {
		visitEnd();
	}

	public byte[] toBytes() {
		return toByteArray();
	}
}
