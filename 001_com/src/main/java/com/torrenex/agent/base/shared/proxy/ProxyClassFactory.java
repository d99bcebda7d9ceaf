package com.torrenex.agent.base.shared.proxy;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

/**
 * Generates wrapper classes at run time: the wrapper implements (or extends) the wrapped type,
 * forwards each of its public methods to a delegate and implements {@link InstrumentedObject}.
 * Probe definitions name the wrapper class, so calls through the wrapper can be intercepted.
 */
public class ProxyClassFactory implements Opcodes {

	/**
	 * How a wrapper keeps one of its values: not at all, set once by the constructor, or settable.
	 */
	public enum ProxyOption {
		NONE, FINAL, MUTABLE
	}

	private static final String OBJECT = "java/lang/Object";
	private static final String OBJECT_DESC = "Ljava/lang/Object;";
	private static final String INSTRUMENTED = Type.getInternalName(InstrumentedObject.class);

	/**
	 * Defines the wrapper class className (internal form) for type in a new class loader below the
	 * type's loader. The options say how the data, the second data value and the payload are kept.
	 * With isInterface the wrapper implements type, else it extends it, which needs a visible
	 * no-argument constructor.
	 */
	public static ListenerFactory createFactory(Class type, String className, boolean isInterface, ProxyOption data,
			ProxyOption data2, ProxyOption payload) throws NoSuchMethodException {
		byte[] bytes = generate(type, className, isInterface, data, data2, payload);
		Class<?> wrapper = new WrapperLoader(type.getClassLoader()).define(className.replace('/', '.'), bytes);
		return new ListenerFactory(type, wrapper);
	}

	static byte[] generate(Class type, String className, boolean isInterface, ProxyOption data, ProxyOption data2,
			ProxyOption payload) {
		String typeName = Type.getInternalName(type);
		String superName = isInterface ? OBJECT : typeName;
		String[] interfaces = isInterface ? new String[] {typeName, INSTRUMENTED} : new String[] {INSTRUMENTED};
		ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		cw.visit(V1_8, ACC_PUBLIC | ACC_SUPER, className, null, superName, interfaces);
		cw.visitField(ACC_PRIVATE | ACC_FINAL, "delegate", OBJECT_DESC, null, null).visitEnd();
		cw.visitField(ACC_PRIVATE | ACC_FINAL, "type", "I", null, null).visitEnd();
		addValueField(cw, "data", data);
		addValueField(cw, "data2", data2);
		addValueField(cw, "payload", payload);

		MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "<init>", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;I)V", null, null);
		mv.visitCode();
		mv.visitVarInsn(ALOAD, 0);
		mv.visitMethodInsn(INVOKESPECIAL, superName, "<init>", "()V", false);
		putField(mv, className, "delegate", 1, ProxyOption.FINAL);
		putField(mv, className, "payload", 2, payload);
		putField(mv, className, "data", 3, data);
		mv.visitVarInsn(ALOAD, 0);
		mv.visitVarInsn(ILOAD, 4);
		mv.visitFieldInsn(PUTFIELD, className, "type", "I");
		mv.visitInsn(RETURN);
		mv.visitMaxs(0, 0);
		mv.visitEnd();

		addGetter(cw, className, "__ejt_getDelegate", "delegate", ProxyOption.FINAL);
		addGetter(cw, className, "__ejt_getData", "data", data);
		addGetter(cw, className, "__ejt_getData2", "data2", data2);
		addGetter(cw, className, "__ejt_getPayload", "payload", payload);
		addSetter(cw, className, "__ejt_setData", "data", data);
		addSetter(cw, className, "__ejt_setData2", "data2", data2);
		addSetter(cw, className, "__ejt_setPayload", "payload", payload);
		mv = cw.visitMethod(ACC_PUBLIC, "__ejt_getType", "()I", null, null);
		mv.visitCode();
		mv.visitVarInsn(ALOAD, 0);
		mv.visitFieldInsn(GETFIELD, className, "type", "I");
		mv.visitInsn(IRETURN);
		mv.visitMaxs(0, 0);
		mv.visitEnd();

		Set<String> done = new HashSet<String>();
		for (Method method : type.getMethods()) {
			int mods = method.getModifiers();
			if (Modifier.isStatic(mods) || Modifier.isFinal(mods) || method.getDeclaringClass() == Object.class) {
				continue;
			}
			String desc = Type.getMethodDescriptor(method);
			if (done.add(method.getName() + desc)) {
				addForwarder(cw, className, typeName, isInterface, method.getName(), desc);
			}
		}
		cw.visitEnd();
		return cw.toByteArray();
	}

	private static void addValueField(ClassWriter cw, String name, ProxyOption option) {
		if (option != ProxyOption.NONE) {
			cw.visitField(ACC_PRIVATE | (option == ProxyOption.FINAL ? ACC_FINAL : ACC_VOLATILE), name, OBJECT_DESC, null, null)
					.visitEnd();
		}
	}

	private static void putField(MethodVisitor mv, String className, String name, int local, ProxyOption option) {
		if (option != ProxyOption.NONE) {
			mv.visitVarInsn(ALOAD, 0);
			mv.visitVarInsn(ALOAD, local);
			mv.visitFieldInsn(PUTFIELD, className, name, OBJECT_DESC);
		}
	}

	private static void addGetter(ClassWriter cw, String className, String method, String field, ProxyOption option) {
		MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, method, "()Ljava/lang/Object;", null, null);
		mv.visitCode();
		if (option == ProxyOption.NONE) {
			mv.visitInsn(ACONST_NULL);
		} else {
			mv.visitVarInsn(ALOAD, 0);
			mv.visitFieldInsn(GETFIELD, className, field, OBJECT_DESC);
		}
		mv.visitInsn(ARETURN);
		mv.visitMaxs(0, 0);
		mv.visitEnd();
	}

	/**
	 * Only a MUTABLE value can be set; setting any other one throws UnsupportedOperationException.
	 */
	private static void addSetter(ClassWriter cw, String className, String method, String field, ProxyOption option) {
		MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, method, "(Ljava/lang/Object;)V", null, null);
		mv.visitCode();
		if (option == ProxyOption.MUTABLE) {
			mv.visitVarInsn(ALOAD, 0);
			mv.visitVarInsn(ALOAD, 1);
			mv.visitFieldInsn(PUTFIELD, className, field, OBJECT_DESC);
			mv.visitInsn(RETURN);
		} else {
			mv.visitTypeInsn(NEW, "java/lang/UnsupportedOperationException");
			mv.visitInsn(DUP);
			mv.visitLdcInsn(field + " is not settable");
			mv.visitMethodInsn(INVOKESPECIAL, "java/lang/UnsupportedOperationException", "<init>", "(Ljava/lang/String;)V", false);
			mv.visitInsn(ATHROW);
		}
		mv.visitMaxs(0, 0);
		mv.visitEnd();
	}

	private static void addForwarder(ClassWriter cw, String className, String typeName, boolean isInterface, String name,
			String desc) {
		MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, name, desc, null, null);
		mv.visitCode();
		mv.visitVarInsn(ALOAD, 0);
		mv.visitFieldInsn(GETFIELD, className, "delegate", OBJECT_DESC);
		mv.visitTypeInsn(CHECKCAST, typeName);
		int local = 1;
		for (Type arg : Type.getArgumentTypes(desc)) {
			mv.visitVarInsn(arg.getOpcode(ILOAD), local);
			local += arg.getSize();
		}
		mv.visitMethodInsn(isInterface ? INVOKEINTERFACE : INVOKEVIRTUAL, typeName, name, desc, isInterface);
		mv.visitInsn(Type.getReturnType(desc).getOpcode(IRETURN));
		mv.visitMaxs(0, 0);
		mv.visitEnd();
	}

	/**
	 * One loader per factory, so the same wrapper name can be defined again for another type. The
	 * agent's own InstrumentedObject is resolved from the agent's loader.
	 */
	private static final class WrapperLoader extends ClassLoader {
		WrapperLoader(ClassLoader parent) {
			super(parent);
		}

		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			if (name.equals(InstrumentedObject.class.getName())) {
				return InstrumentedObject.class;
			}
			return super.loadClass(name, resolve);
		}

		Class<?> define(String name, byte[] bytes) {
			return defineClass(name, bytes, 0, bytes.length);
		}
	}
}
