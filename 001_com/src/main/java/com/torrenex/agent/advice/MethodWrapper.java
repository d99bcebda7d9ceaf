package com.torrenex.agent.advice;

import com.torrenex.agent.a.ad;
import com.torrenex.agent.a.s;
import com.torrenex.agent.a.u;
import com.torrenex.agent.a.y;

/**
 * Class visitor that weaves MethodAdvice into methods; 589824 is the API level passed to the
 * superclass and to every visitor created here.
 */
public class MethodWrapper extends com.torrenex.agent.a.g {

	

	protected boolean wrapNatives;
	
	private String ownerName;
	
	public MethodWrapper(com.torrenex.agent.a.g context, boolean wrapNatives) {
		super(589824, context);
		this.wrapNatives = wrapNatives;
	}

	@Override
	public void a(int version, int access, String name,
			String signature, String superName, String[] interfaces) {
		// The internal class name is kept so generated calls and the handler frame can name the
		// declaring class.
		ownerName = name;
		// class file versions below 49 are raised to 49
		super.a((version & 0xffff) < 49 ? 49 : version, access, name, signature, superName, interfaces);
	}
	
	/**
	 * Native methods pass through unchanged unless wrapNatives is set; every other method gets an
	 * AdviceMethodVisitor.
	 */
	protected u wrapMethod(int access, String name, String desc, String signature, String[] exceptions, MethodAdvice advice) {
		if ((access & 0x100) > 0) { // ACC_NATIVE
			if (wrapNatives) {
				// the native method is kept under a prefixed name, a non-native method with the original name calls it
				super.a(access, "__ejt_nmp_"+name, desc, signature, exceptions);
				// Clearing 0x100 turns the original name into a method with a body, which
				// NativeMethodBodyVisitor fills with a call to the prefixed native method.
				return new NativeMethodBodyVisitor(super.a(access ^ 0x100, name, desc, signature, exceptions), access, ownerName, name, desc, advice);
			}
			return super.a(access, name, desc, signature, exceptions);
		} else {
			return new AdviceMethodVisitor(super.a(access, name, desc, signature, exceptions), access, ownerName, name, desc, advice);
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
		protected void onMethodEnter(com.torrenex.agent.a.a.g method) {}
		/**
		 * Called before each return instruction with the opcode of that instruction.
		 * 
		 * Default implementation does nothing.
		 * 
		 * @param method - The method the weave is taking place
		 * @param opcode - opcode of the return instruction
		 */
		protected void onInstruction(com.torrenex.agent.a.a.g method, int opcode) {}
		
		/**
		 * Called in the catch-all handler of the method, before the caught throwable is rethrown.
		 * Only used when {@link #isEnabled()} returns {@code true}.
		 * 
		 * Default implementation does nothing.
		 * 
		 * @param method - The method the weave is taking place
		 */
		protected void onMethodExit(com.torrenex.agent.a.a.g method) {}
		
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
	private static class NativeMethodBodyVisitor extends com.torrenex.agent.a.a.g {
		private final int access;
		private final String owner;
		private final String methodName;
		private final String descriptor;
		private final MethodAdvice advice;
		
		private NativeMethodBodyVisitor(u mv, int access, String owner, String methodName, String descriptor, MethodAdvice advice) {
			super(589824, mv, access, methodName, descriptor);
			this.access = access;
			this.owner = owner;
			this.methodName = methodName;
			this.descriptor = descriptor;
			this.advice = advice;
		}
		
		@Override
		public void c() {
			// Starts the code section; there is no existing body to visit, so everything is
			// emitted here.
			i_.b();
			s start = new s();
			
			if (advice.isEnabled()) {
				i_.a(start);
			}
			advice.onMethodEnter(this);
			if ((access & 8) == 0) { // not static: load this
				i_.b(25, 0); // ALOAD 0
			}
			j();
			// Private methods need INVOKESPECIAL so the call goes to this class's method instead
			// of being dispatched virtually.
			i_.a(invokeOpcode(access), owner, "__ejt_nmp_"+methodName, descriptor, false);
			// The opcode is adapted to the descriptor's return type, so a void method gets RETURN
			// and a long method gets LRETURN.
			int returnOpcode = ad.e(descriptor).a(172); // IRETURN adapted to the return type
			advice.onInstruction(this, returnOpcode);
			i_.a(returnOpcode);
			if (advice.isEnabled()) {
				s end = new s();
				i_.a(end);
				
				emitThrowableFrame(i_, access, owner, h(), advice.isThisInitialized(), advice.emitsLocals());
				
				// A null type makes the handler catch every throwable over the range from start to
				// end.
				i_.a(start, end, end, null);
				advice.onMethodExit(this);
				i_.a(191); // ATHROW
			}
			// Zero sizes are passed; the real maxima are expected to be computed by the writer.
			i_.d(0, 0);
			super.c();
		}
		
		/**
		 * Static wins over private, so a private static method still uses INVOKESTATIC.
		 */
		private int invokeOpcode(int access) {
			if ((access & 8) > 0) { // ACC_STATIC
				return 184; // INVOKESTATIC
			} else if ((access & 2) > 0) { // ACC_PRIVATE
				return 183; // INVOKESPECIAL
			} else {
				return 182; // INVOKEVIRTUAL
			}
		}
	}
	
	private static class AdviceMethodVisitor extends com.torrenex.agent.a.a.a {
		private final MethodAdvice advice;
		private final String owner;
		private s startLabel = new s();
		private s endLabel = new s();
		
		public AdviceMethodVisitor(u mv, int access, String owner, String name, String desc, MethodAdvice advice) {
			super(589824, new com.torrenex.agent.a.a.g(mv, access, name, desc), access, name, desc);
			this.owner = owner;
			this.advice = advice;
		}
		
		@Override
		public void d(int maxStack, int maxLocals) {
			if (advice.isEnabled()) {
				i_.a(endLabel);
				// The handler is placed after the last original instruction, so it covers the
				// whole body from startLabel on.
				emitThrowableFrame(i_, dF, owner, h(), advice.isThisInitialized(), advice.emitsLocals());
				i_.a(startLabel, endLabel, endLabel, THROWABLE_INTERNAL_NAME);
				
				com.torrenex.agent.a.a.g generator = (com.torrenex.agent.a.a.g)i_;
				advice.onMethodExit(generator);
				
				i_.a(191); // ATHROW
			}
			super.d(maxStack, maxLocals);
		}
		
		/**
		 * Runs at method entry; startLabel must be placed before the enter advice so the handler
		 * also covers that code.
		 */
		protected final void d() {
			if (advice.isEnabled()) {
				i_.a(startLabel);
			}
			advice.onMethodEnter((com.torrenex.agent.a.a.g)i_);
		}
		
		protected final void b(int opcode) {
			// ATHROW exits are skipped here; exceptions reach onMethodExit only through the
			// catch-all handler.
			if (opcode == 191) { // ATHROW
				return;
			}
			advice.onInstruction((com.torrenex.agent.a.a.g)i_, opcode);
		}
		
		@Override
		public void a(int opcode, String owner, String name, String descriptor, boolean isInterface) {
			// the advice gets the opcode without the 0x100 flag
			advice.onMethodInsn(opcode & ~0x100, owner, name, descriptor, isInterface);
			super.a(opcode, owner, name, descriptor, isInterface);
		}
	}
	private static final String THROWABLE_INTERNAL_NAME = "java/lang/Throwable";
	
	/**
	 * Emits an F_NEW frame with one Throwable on the stack. When neither flag is set, the locals
	 * are empty and index stays 0.
	 */
	private static void emitThrowableFrame(u mv, int access, String owner, ad[] locals, boolean thisInitialized, boolean emitLocals) {
		int index = 0;
		Object[] frameLocals = null;
		if (thisInitialized || emitLocals) {
			// One extra slot is reserved for this; for a static method with two arguments, index
			// ends at 2 and the last slot is unused.
			frameLocals = new Object[locals.length + 1];
			if ((access & 8) == 0) { // not static
				// Before the constructor call, this is described by the uninitialized-this entry
				// rather than the owner name.
				frameLocals[index++] = thisInitialized ? owner : y.ax;	
			}
			if (emitLocals) {
				for (ad local : locals) {
					frameLocals[index++] = frameType(local);
				}
			}
		}
		mv.a(-1, index, frameLocals, 1, // F_NEW
				new Object[] { THROWABLE_INTERNAL_NAME });
	}
	// Maps a type sort to its frame entry; all other sorts use the internal name
	private static Object frameType(ad type) {
		switch (type.g()) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			return y.ay;
		case 6:
			return y.az;
		case 7:
			return y.aB;
		case 8:
			return y.aA;
		default:
			return type.e();
		}
	}
}
