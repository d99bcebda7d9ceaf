package com.torrenex.agent.instrument;

import com.torrenex.agent.callee.Handler;
import com.torrenex.agent.callee.PojoHandler;
import com.torrenex.agent.advice.AdviceWeaver;
import com.torrenex.agent.advice.MethodWrapper;
import com.torrenex.agent.bytecode.adapter.WeavingBuilder;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Helpers of the class transformer: the callee classes woven transaction calls go through, and the
 * early loading of the classes the transformer itself uses.
 */
public class TransformerSupport {
	private static final String HANDLER = "com/torrenex/agent/callee/Handler";
	private static final String CALLEE_PREFIX = "com/torrenex/agent/callee/T";
	private static final AtomicInteger counter = new AtomicInteger();
	private static final Map<Handler, Class<?>> callees = new IdentityHashMap<Handler, Class<?>>();

	/**
	 * Loads the classes used while transforming before the transformer is registered, so that a
	 * transform never waits on the loading of its own classes.
	 */
	public static void initialize() {
		Class<?>[] used = {ClassReader.class, ClassWriter.class, MethodWrapper.class, AdviceWeaver.class, WeavingBuilder.class, DescriptorFactory.class, Names.class,
				HierarchyResolver.class, InstrumentationRegistry.class};
		for (Class<?> c : used) {
			c.getName();
		}
	}

	/**
	 * The callee class of a handler: its static __ejt_t_enter methods (one per descriptor of
	 * DescriptorFactory), __ejt_t_exit and __ejt_t_exception call the handler, which is kept in a
	 * static field. Defined once per handler, next to the handlers.
	 */
	public static synchronized Class<?> calleeFor(Handler handler) throws ClassNotFoundException {
		Class<?> callee = callees.get(handler);
		if (callee == null) {
			String name = CALLEE_PREFIX + counter.incrementAndGet() + "Callee";
			try {
				callee = Handler.defineCallee(generateCallee(name, handler));
				callee.getField("handler").set(null, handler);
			} catch (ReflectiveOperationException e) {
				throw new ClassNotFoundException(name, e);
			}
			callees.put(handler, callee);
		}
		return callee;
	}

	private static byte[] generateCallee(String name, Handler handler) {
		ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		cw.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SUPER, name, null, "java/lang/Object", null);
		cw.visitField(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "handler", "L" + HANDLER + ";", null, null).visitEnd();
		// handlers are made by PojoEntry and AnnotationEntry
		String handlerClass = handler instanceof PojoHandler ? "com/torrenex/agent/callee/PojoHandler" : "com/torrenex/agent/callee/AnnotationHandler";
		for (String args : new String[] {"", DescriptorFactory.ARGS}) {
			MethodVisitor mv = start(cw, name, DescriptorFactory.PLAIN_ENTER + args + ")V", handlerClass);
			// enter(naming identifier, class name, method name, static name, receiver[, args])
			mv.visitVarInsn(Opcodes.ILOAD, 0);
			mv.visitVarInsn(Opcodes.ALOAD, 2);
			mv.visitVarInsn(Opcodes.ALOAD, 3);
			mv.visitVarInsn(Opcodes.ALOAD, 1);
			mv.visitVarInsn(Opcodes.ALOAD, 4);
			if (handler instanceof PojoHandler) {
				if (args.isEmpty()) {
					mv.visitInsn(Opcodes.ACONST_NULL);
				} else {
					mv.visitVarInsn(Opcodes.ALOAD, 5);
				}
				mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, handlerClass, "enter", "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;[Ljava/lang/Object;)V", false);
			} else {
				mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, handlerClass, "enter", "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;)V", false);
			}
			end(mv);
		}
		for (String value : new String[] {"", DescriptorFactory.VALUE, DescriptorFactory.ARGS}) {
			MethodVisitor mv = start(cw, name, DescriptorFactory.NAMED_ENTER + value + ")V", HANDLER);
			for (int i = 0; i < 4; i++) {
				mv.visitVarInsn(Opcodes.ALOAD, i);
			}
			mv.visitVarInsn(Opcodes.ILOAD, 4);
			if (value.isEmpty()) {
				mv.visitInsn(Opcodes.ACONST_NULL);
			} else {
				mv.visitVarInsn(Opcodes.ALOAD, 5);
			}
			mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, HANDLER, "enterNamed", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ILjava/lang/Object;)V", false);
			end(mv);
		}
		MethodVisitor mv = start(cw, name, "()V", HANDLER);
		mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, HANDLER, "exit", "()V", false);
		end(mv);
		mv = start(cw, name, "(Ljava/lang/Throwable;)V", HANDLER);
		mv.visitVarInsn(Opcodes.ALOAD, 0);
		mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, HANDLER, "exception", "(Ljava/lang/Throwable;)V", false);
		end(mv);
		cw.visitEnd();
		return cw.toByteArray();
	}

	/**
	 * Starts a static callee method (the name follows from the descriptor) with the handler,
	 * cast to handlerClass, on the stack.
	 */
	private static MethodVisitor start(ClassWriter cw, String owner, String descriptor, String handlerClass) {
		String method = descriptor.equals("()V") ? "__ejt_t_exit" : descriptor.startsWith("(Ljava/lang/Throwable;") ? "__ejt_t_exception" : "__ejt_t_enter";
		MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, method, descriptor, null, null);
		mv.visitCode();
		mv.visitFieldInsn(Opcodes.GETSTATIC, owner, "handler", "L" + HANDLER + ";");
		if (!handlerClass.equals(HANDLER)) {
			mv.visitTypeInsn(Opcodes.CHECKCAST, handlerClass);
		}
		return mv;
	}

	private static void end(MethodVisitor mv) {
		mv.visitInsn(Opcodes.RETURN);
		mv.visitMaxs(0, 0);
		mv.visitEnd();
	}
}
