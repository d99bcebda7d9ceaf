package com.torrenex.agent.bytecode;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.GeneratorAdapter;

/**
 * Writes the code of one method: a {@link GeneratorAdapter} with short names for the plain
 * instructions.
 */
public class MethodBuilder extends GeneratorAdapter {

	public MethodBuilder(MethodVisitor mv, int access, String name, String descriptor) {
		super(Opcodes.ASM9, mv, access, name, descriptor);
	}

	public void startCode() {
		visitCode();
	}

	public void insn(int opcode) {
		visitInsn(opcode);
	}

	public void varInsn(int opcode, int var) {
		visitVarInsn(opcode, var);
	}

	public void typeInsn(int opcode, String type) {
		visitTypeInsn(opcode, type);
	}

	public void fieldInsn(int opcode, String owner, String name, String descriptor) {
		visitFieldInsn(opcode, owner, name, descriptor);
	}

	public void methodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
		visitMethodInsn(opcode, owner, name, descriptor, isInterface);
	}

	public void jumpInsn(int opcode, Label label) {
		visitJumpInsn(opcode, label);
	}

	public void ldc(Object value) {
		visitLdcInsn(value);
	}

	public void tryCatchBlock(Label start, Label end, Label handler, String type) {
		visitTryCatchBlock(start, end, handler, type);
	}

	public void maxs(int maxStack, int maxLocals) {
		visitMaxs(maxStack, maxLocals);
	}

	public void end() {
		visitEnd();
	}
}
