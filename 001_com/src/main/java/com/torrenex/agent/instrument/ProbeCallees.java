package com.torrenex.agent.instrument;

import com.torrenex.agent.AgentConstants;
import com.torrenex.agent.base.advice.AdvicePhase;
import com.torrenex.agent.base.interception2.AbstractInterceptor;
import com.torrenex.agent.base.support.JvmType;
import com.torrenex.agent.base.support.Target2;
import com.torrenex.agent.base.support.Targets;
import com.torrenex.agent.base.util.InterceptionDefinition;
import com.torrenex.agent.base.util.log.LogCategory2;
import com.torrenex.agent.callee.Handler;
import com.torrenex.agent.util.LogFacade;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The callee classes of the built-in probes (P[M]&lt;id&gt;Callee, N&lt;id&gt;Callee, named by
 * AbstractInterceptor.calleeName): woven code calls their static __ejt_i_&lt;phase&gt;_&lt;target&gt;
 * methods, which pass the call on to the interceptor method the target names, held in the
 * class's static field "probe". A handler's descriptor is that of the interceptor method with
 * reference types as the woven code passes them (Object); the class patches' handlers
 * (__ejt_i_patch_) take the types their interceptor's Target2 declares.
 */
public class ProbeCallees {

	/**
	 * Interceptor methods whose names don't follow from the target: "declaring class simple
	 * name#handler" to method name.
	 */
	private static final Map<String, String> METHODS = new HashMap<String, String>();

	static {
		METHODS.put("HttpUrlConnectionTracker#__ejt_i_patch_jaxSubmit", "wrapCallable");
		METHODS.put("HttpUrlConnectionTracker#__ejt_i_patch_jaxSupplyAsync", "wrapWithContext");
		METHODS.put("HttpUrlConnectionTracker#__ejt_i_patch_okInit", "applyTransform");
		METHODS.put("ApacheHttpInterceptor#__ejt_i_patch_fluent", "wrapRunnable");
		METHODS.put("Apache5Advice#__ejt_i_patch_fluent", "wrapRunnable");
	}

	/**
	 * Defines the callee classes the definitions name and stores their interceptors. Returns the
	 * definitions woven code can call: those without a target method (they go through
	 * TorrenexProbeCallee) and those whose every woven phase has a handler.
	 */
	public static List<InterceptionDefinition> define(List<InterceptionDefinition> definitions) {
		Map<String, List<InterceptionDefinition>> byCallee = new LinkedHashMap<String, List<InterceptionDefinition>>();
		List<InterceptionDefinition> result = new ArrayList<InterceptionDefinition>();
		for (InterceptionDefinition definition : definitions) {
			if (definition.getTargetMethodName() == null || definition.getClassName2() == null) {
				result.add(definition);
				continue;
			}
			List<InterceptionDefinition> list = byCallee.get(definition.getClassName2());
			if (list == null) {
				list = new ArrayList<InterceptionDefinition>();
				byCallee.put(definition.getClassName2(), list);
			}
			list.add(definition);
		}
		for (Map.Entry<String, List<InterceptionDefinition>> e : byCallee.entrySet()) {
			Object probe = ((AbstractInterceptor) e.getValue().get(0).getInstrumentationTarget()).getInterceptor();
			ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
			// Java 5 class file: no stack map frames are needed
			cw.visit(Opcodes.V1_5, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SUPER, e.getKey(), null, "java/lang/Object", null);
			cw.visitField(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "probe", "Ljava/lang/Object;", null, null).visitEnd();
			Map<String, Boolean> handlers = new HashMap<String, Boolean>();
			for (InterceptionDefinition definition : e.getValue()) {
				String target = definition.getTargetMethodName();
				boolean complete = (!definition.isNotAbstract() || handler(cw, e.getKey(), probe, AdvicePhase.ENTER, target, handlers))
						& (!definition.isNotStrict() || handler(cw, e.getKey(), probe, AdvicePhase.EXIT, target, handlers))
						& (!definition.isNotSynthetic() || handler(cw, e.getKey(), probe, AdvicePhase.EXCEPTION, target, handlers));
				if (complete) {
					result.add(definition);
				} else {
					LogFacade.log(LogCategory2.INSTRUMENTATION, 1, true, "no interceptor method for %s in %s\n", target, probe.getClass().getName());
				}
			}
			Targets patches = probe.getClass().getAnnotation(Targets.class);
			if (patches != null) {
				for (Target2 patch : patches.value()) {
					Method method = find(probe.getClass(), AdvicePhase.PATCH.getMethodPrefix() + patch.name(), null);
					if (method != null) {
						generate(cw, e.getKey(), patchDescriptor(patch), AdvicePhase.PATCH.getMethodPrefix() + patch.name(), method);
					}
				}
			}
			cw.visitEnd();
			try {
				Class<?> c;
				try {
					// defined by an earlier configuration: it gets the new interceptor
					c = Class.forName(e.getKey().replace('/', '.'), false, Handler.class.getClassLoader());
				} catch (ClassNotFoundException notYet) {
					c = Handler.defineCallee(cw.toByteArray());
				}
				c.getField("probe").set(null, probe);
			} catch (Throwable t) {
				AgentConstants.logError(t);
			}
		}
		return result;
	}

	/**
	 * Adds the handler of one phase of a target once; false when the interceptor has no method
	 * for it.
	 */
	private static boolean handler(ClassWriter cw, String callee, Object probe, AdvicePhase phase, String target, Map<String, Boolean> handlers) {
		String name = phase.getMethodPrefix() + target;
		Boolean known = handlers.get(name);
		if (known == null) {
			String upper = Character.toUpperCase(target.charAt(0)) + target.substring(1);
			Method method = find(probe.getClass(), name, target + phase);
			if (method == null && phase == AdvicePhase.ENTER) {
				// an enter handler takes the caller's class first
				method = find(probe.getClass(), name, "on" + upper);
				if (method != null && (method.getParameterTypes().length == 0 || method.getParameterTypes()[0] != Class.class)) {
					method = null;
				}
			}
			if (method != null) {
				Type[] arguments = Type.getArgumentTypes(method);
				for (int i = 0; i < arguments.length; i++) {
					arguments[i] = woven(arguments[i], i);
				}
				generate(cw, callee, Type.getMethodDescriptor(woven(Type.getReturnType(method), -1), arguments), name, method);
			}
			known = method != null;
			handlers.put(name, known);
		}
		return known;
	}

	/**
	 * The public method of the interceptor's class or a superclass that METHODS names for the
	 * handler, else the one named name.
	 */
	private static Method find(Class<?> type, String handler, String name) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			String mapped = METHODS.get(c.getSimpleName() + "#" + handler);
			if (mapped != null) {
				name = mapped;
				break;
			}
		}
		for (Method method : type.getMethods()) {
			if (method.getName().equals(name) && !Modifier.isStatic(method.getModifiers())) {
				return method;
			}
		}
		return null;
	}

	/**
	 * The type woven code passes at a position (-1: the result): the caller's Class as it is, a
	 * thrown Throwable as it is when it comes first (exception handlers), other references as
	 * Object.
	 */
	private static Type woven(Type type, int position) {
		if (type.getSort() == Type.ARRAY || type.getSort() == Type.OBJECT && !type.equals(Type.getType(Class.class))
				&& !(position == 0 && type.equals(Type.getType(Throwable.class)))) {
			return Type.getType(Object.class);
		}
		return type;
	}

	/**
	 * (Class, the declared parameter types) returning the parameter at index, or void.
	 */
	private static String patchDescriptor(Target2 patch) {
		StringBuilder b = new StringBuilder("(Ljava/lang/Class;");
		for (JvmType type : patch.parameterTypes()) {
			b.append(type.getDescriptor());
		}
		return b.append(')').append(patch.index() < 0 ? "V" : patch.parameterTypes()[patch.index()].getDescriptor()).toString();
	}

	/**
	 * A handler that calls the method on the probe, casting the arguments to its parameter
	 * types. A Throwable is logged, never thrown into woven code; the handler then returns the
	 * last argument of its return type (a patched value stays as it was), else null or zero.
	 */
	private static void generate(ClassWriter cw, String callee, String descriptor, String name, Method method) {
		Type[] arguments = Type.getArgumentTypes(descriptor);
		Type[] parameters = Type.getArgumentTypes(method);
		Type returnType = Type.getReturnType(descriptor);
		Type methodReturn = Type.getReturnType(method);
		if (arguments.length != parameters.length || returnType.getSort() != Type.VOID && methodReturn.getSort() == Type.VOID) {
			return;
		}
		String owner = Type.getInternalName(method.getDeclaringClass());
		MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, name, descriptor, null, null);
		mv.visitCode();
		Label start = new Label();
		Label end = new Label();
		Label handler = new Label();
		mv.visitTryCatchBlock(start, end, handler, "java/lang/Throwable");
		mv.visitLabel(start);
		mv.visitFieldInsn(Opcodes.GETSTATIC, callee, "probe", "Ljava/lang/Object;");
		mv.visitTypeInsn(Opcodes.CHECKCAST, owner);
		int slot = 0;
		for (int i = 0; i < arguments.length; i++) {
			mv.visitVarInsn(arguments[i].getOpcode(Opcodes.ILOAD), slot);
			if (!arguments[i].equals(parameters[i]) && parameters[i].getSort() >= Type.ARRAY) {
				mv.visitTypeInsn(Opcodes.CHECKCAST, parameters[i].getInternalName());
			}
			slot += arguments[i].getSize();
		}
		mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, owner, method.getName(), Type.getMethodDescriptor(method), false);
		if (returnType.getSort() == Type.VOID && methodReturn.getSort() != Type.VOID) {
			mv.visitInsn(methodReturn.getSize() == 2 ? Opcodes.POP2 : Opcodes.POP);
		}
		mv.visitLabel(end);
		mv.visitInsn(returnType.getOpcode(Opcodes.IRETURN));
		mv.visitLabel(handler);
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(AgentConstants.class), "logError", "(Ljava/lang/Throwable;)V", false);
		if (returnType.getSort() != Type.VOID) {
			int unchanged = -1;
			for (int i = 0, s = 0; i < arguments.length; s += arguments[i].getSize(), i++) {
				if (arguments[i].equals(returnType)) {
					unchanged = s;
				}
			}
			if (unchanged >= 0) {
				mv.visitVarInsn(returnType.getOpcode(Opcodes.ILOAD), unchanged);
			} else {
				switch (returnType.getSort()) {
				case Type.LONG:
					mv.visitInsn(Opcodes.LCONST_0);
					break;
				case Type.FLOAT:
					mv.visitInsn(Opcodes.FCONST_0);
					break;
				case Type.DOUBLE:
					mv.visitInsn(Opcodes.DCONST_0);
					break;
				case Type.OBJECT:
				case Type.ARRAY:
					mv.visitInsn(Opcodes.ACONST_NULL);
					break;
				default:
					mv.visitInsn(Opcodes.ICONST_0);
				}
			}
		}
		mv.visitInsn(returnType.getOpcode(Opcodes.IRETURN));
		mv.visitMaxs(0, 0);
		mv.visitEnd();
	}
}
