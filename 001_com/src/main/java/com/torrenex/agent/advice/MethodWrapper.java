package com.torrenex.agent.advice;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;
import org.objectweb.asm.commons.GeneratorAdapter;
import com.torrenex.agent.bytecode.adapter.WeavingBuilder;

/**
 * Class visitor that weaves MethodAdvice into methods; Opcodes.ASM9 is the API level passed to the
 * superclass and to every visitor created here.
 */
public class MethodWrapper extends ClassVisitor {

	

	protected boolean wrapNatives;
	
	private String ownerName;
	
	public MethodWrapper(ClassVisitor context, boolean wrapNatives) {
		super(Opcodes.ASM9, context);
		this.wrapNatives = wrapNatives;
	}

	@Override
	public void visit(int version, int access, String name,
			String signature, String superName, String[] interfaces) {
		// The internal class name is kept so generated calls and the handler frame can name the
		// declaring class.
		ownerName = name;
		// class file versions below 49 are raised to 49
		super.visit((version & 0xffff) < Opcodes.V1_5 ? Opcodes.V1_5 : version, access, name, signature, superName, interfaces);
	}
	
	/**
	 * Native methods pass through unchanged unless wrapNatives is set; every other method gets an
	 * AdviceMethodVisitor.
	 */
	protected MethodVisitor wrapMethod(int access, String name, String desc, String signature, String[] exceptions, MethodAdvice advice) {
		if ((access & Opcodes.ACC_NATIVE) > 0) {
			if (wrapNatives) {
				// the native method is kept under a prefixed name, a non-native method with the original name calls it
				super.visitMethod(access, "__ejt_nmp_"+name, desc, signature, exceptions);
				// Clearing 0x100 turns the original name into a method with a body, which
				// NativeMethodBodyVisitor fills with a call to the prefixed native method.
				return new NativeMethodBodyVisitor(super.visitMethod(access ^ Opcodes.ACC_NATIVE, name, desc, signature, exceptions), access, ownerName, name, desc, advice);
			}
			return super.visitMethod(access, name, desc, signature, exceptions);
		} else {
			return new AdviceMethodVisitor(super.visitMethod(access, name, desc, signature, exceptions), access, ownerName, name, desc, advice);
		}
	}
	
	public static abstract class MethodAdvice {
		
		/**
		 * Called once at the start of the method body.
		 * 
		 * Default implementation does nothing.
		 * 
		 * @param method - The method the weave is taking place
		 */
		protected void onMethodEnter(WeavingBuilder method) {}
		/**
		 * Called before each return instruction with the opcode of that instruction.
		 * 
		 * Default implementation does nothing.
		 * 
		 * @param method - The method the weave is taking place
		 * @param opcode - opcode of the return instruction
		 */
		protected void onInstruction(WeavingBuilder method, int opcode) {}
		
		/**
		 * Called in the catch-all handler of the method, before the caught throwable is rethrown.
		 * Only used when {@link #isEnabled()} returns {@code true}.
		 * 
		 * Default implementation does nothing.
		 * 
		 * @param method - The method the weave is taking place
		 */
		protected void onMethodExit(WeavingBuilder method) {}
		
		/**
		 * Called by the matching MethodVisitor for every visited method instruction.
		 * 
		 * @param opcode - opcode of the call instruction
		 * @param owner - The owner class
		 * @param name - The method name
		 * @param descriptor - The method descriptor
		 * @param isInterface - {@code true} if the owner class is an interface, otherwise {@code false}
		 */
		protected void onMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {}
		
		/**
		 * Determines if the method body is wrapped in a catch-all handler that calls
		 * {@link #onMethodExit} before rethrowing.
		 * 
		 * @return whether the catch-all handler is generated
		 */
		protected boolean isEnabled() {
			return false;
		}
		
		/**
		 * Determines if {@code this} is recorded as initialized in the frame of the catch-all handler.
		 * Default implementation returns {@code false}.
		 * 
		 * @return whether {@code this} is initialized in the handler
		 */
		protected boolean isThisInitialized() {
			return false;
		}
		
		/**
		 * Determines if the argument types are recorded as locals in the frame of the catch-all handler.
		 */
		protected boolean emitsLocals() {
			return false;		
		}
	}
	
	/**
	 * Writes the whole body of the non-native wrapper: optional start label, enter advice, load of
	 * this and the arguments, call to the prefixed native, return.
	 */
	private static class NativeMethodBodyVisitor extends WeavingBuilder {
		private final int access;
		private final String owner;
		private final String methodName;
		private final String descriptor;
		private final MethodAdvice advice;
		
		private NativeMethodBodyVisitor(MethodVisitor mv, int access, String owner, String methodName, String descriptor, MethodAdvice advice) {
			super(mv, access, methodName, descriptor);
			this.access = access;
			this.owner = owner;
			this.methodName = methodName;
			this.descriptor = descriptor;
			this.advice = advice;
		}
		
		@Override
		public void visitEnd() {
			// Starts the code section; there is no existing body to visit, so everything is
			// emitted here.
			mv.visitCode();
			Label start = new Label();
			
			if (advice.isEnabled()) {
				mv.visitLabel(start);
			}
			advice.onMethodEnter(this);
			if ((access & Opcodes.ACC_STATIC) == 0) { // not static: load this
				mv.visitVarInsn(Opcodes.ALOAD, 0);
			}
			loadArgs();
			// Private methods need INVOKESPECIAL so the call goes to this class's method instead
			// of being dispatched virtually.
			mv.visitMethodInsn(invokeOpcode(access), owner, "__ejt_nmp_"+methodName, descriptor, false);
			// The opcode is adapted to the descriptor's return type, so a void method gets RETURN
			// and a long method gets LRETURN.
			int returnOpcode = Type.getReturnType(descriptor).getOpcode(Opcodes.IRETURN); // IRETURN adapted to the return type
			advice.onInstruction(this, returnOpcode);
			mv.visitInsn(returnOpcode);
			if (advice.isEnabled()) {
				Label end = new Label();
				mv.visitLabel(end);
				
				emitThrowableFrame(mv, access, owner, getArgumentTypes(), advice.isThisInitialized(), advice.emitsLocals());
				
				// A null type makes the handler catch every throwable over the range from start to
				// end.
				mv.visitTryCatchBlock(start, end, end, null);
				advice.onMethodExit(this);
				mv.visitInsn(Opcodes.ATHROW);
			}
			// Zero sizes are passed; the real maxima are expected to be computed by the writer.
			mv.visitMaxs(0, 0);
			super.visitEnd();
		}
		
		/**
		 * Static wins over private, so a private static method still uses INVOKESTATIC.
		 */
		private int invokeOpcode(int access) {
			if ((access & Opcodes.ACC_STATIC) > 0) {
				return Opcodes.INVOKESTATIC;
			} else if ((access & Opcodes.ACC_PRIVATE) > 0) {
				return Opcodes.INVOKESPECIAL;
			} else {
				return Opcodes.INVOKEVIRTUAL;
			}
		}
	}
	
	private static class AdviceMethodVisitor extends AdviceAdapter {
		private final MethodAdvice advice;
		private final String owner;
		private Label startLabel = new Label();
		private Label endLabel = new Label();
		
		public AdviceMethodVisitor(MethodVisitor mv, int access, String owner, String name, String desc, MethodAdvice advice) {
			super(Opcodes.ASM9, new WeavingBuilder(mv, access, name, desc), access, name, desc);
			this.owner = owner;
			this.advice = advice;
		}
		
		@Override
		public void visitMaxs(int maxStack, int maxLocals) {
			if (advice.isEnabled()) {
				mv.visitLabel(endLabel);
				// The handler is placed after the last original instruction, so it covers the
				// whole body from startLabel on.
				emitThrowableFrame(mv, methodAccess, owner, getArgumentTypes(), advice.isThisInitialized(), advice.emitsLocals());
				mv.visitTryCatchBlock(startLabel, endLabel, endLabel, THROWABLE_INTERNAL_NAME);
				
				advice.onMethodExit((WeavingBuilder)mv);
				
				mv.visitInsn(Opcodes.ATHROW);
			}
			super.visitMaxs(maxStack, maxLocals);
		}
		
		/**
		 * Runs at method entry; startLabel must be placed before the enter advice so the handler
		 * also covers that code.
		 */
		protected final void onMethodEnter() {
			if (advice.isEnabled()) {
				mv.visitLabel(startLabel);
			}
			advice.onMethodEnter((WeavingBuilder)mv);
		}
		
		protected final void onMethodExit(int opcode) {
			// ATHROW exits are skipped here; exceptions reach onMethodExit only through the
			// catch-all handler.
			if (opcode == Opcodes.ATHROW) {
				return;
			}
			advice.onInstruction((WeavingBuilder)mv, opcode);
		}
		
		@Override
		public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
			// the advice gets the opcode without the 0x100 flag
			advice.onMethodInsn(opcode & ~Opcodes.SOURCE_MASK, owner, name, descriptor, isInterface);
			super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
		}
	}
	private static final String THROWABLE_INTERNAL_NAME = "java/lang/Throwable";
	
	/**
	 * Emits an F_NEW frame with one Throwable on the stack. When neither flag is set, the locals
	 * are empty and index stays 0.
	 */
	private static void emitThrowableFrame(MethodVisitor mv, int access, String owner, Type[] locals, boolean thisInitialized, boolean emitLocals) {
		int index = 0;
		Object[] frameLocals = null;
		if (thisInitialized || emitLocals) {
			// One extra slot is reserved for this; for a static method with two arguments, index
			// ends at 2 and the last slot is unused.
			frameLocals = new Object[locals.length + 1];
			if ((access & Opcodes.ACC_STATIC) == 0) { // not static
				// Before the constructor call, this is described by the uninitialized-this entry
				// rather than the owner name.
				frameLocals[index++] = thisInitialized ? owner : Opcodes.UNINITIALIZED_THIS;	
			}
			if (emitLocals) {
				for (Type local : locals) {
					frameLocals[index++] = frameType(local);
				}
			}
		}
		mv.visitFrame(Opcodes.F_NEW, index, frameLocals, 1,
				new Object[] { THROWABLE_INTERNAL_NAME });
	}
	// Maps a type sort to its frame entry; all other sorts use the internal name
	private static Object frameType(Type type) {
		switch (type.getSort()) {
		case Type.BOOLEAN:
		case Type.CHAR:
		case Type.BYTE:
		case Type.SHORT:
		case Type.INT:
			return Opcodes.INTEGER;
		case Type.FLOAT:
			return Opcodes.FLOAT;
		case Type.LONG:
			return Opcodes.LONG;
		case Type.DOUBLE:
			return Opcodes.DOUBLE;
		default:
			return type.getInternalName();
		}
	}
}
